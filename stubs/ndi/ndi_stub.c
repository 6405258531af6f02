/*
 * Stand-in for the proprietary NDI runtime (libndi.so), built from this file into target/libndi.so
 * and loaded by the project's NDIFactory through JNA. It holds only the calls the project makes,
 * with the struct layouts JNA gives the Java classes in internal/wrapper/structs.
 *
 * Everything stays on this machine: each announced source is a small file in a folder
 * (NDI_STUB_DIR, default ndi-stub in the temp directory), and media and tally go over TCP on
 * 127.0.0.1 only. Messages are a header {type, size} and a payload, in host byte order.
 *
 * Built with -DNDI_STUB_CAMERA, the same file is the stand-in camera program (at the bottom).
 */
#define _GNU_SOURCE
#include <arpa/inet.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

/* ---- The structs as JNA lays them out: boolean is int32_t, long is int64_t, String is char* ---- */

typedef struct { const char *p_ndi_name; const char *p_url_address; } NDIlib_source_t;
typedef struct { int32_t show_local_sources; const char *p_groups; const char *p_extra_ips; } NDIlib_find_create_t;
typedef struct {
	NDIlib_source_t source_to_connect_to;
	int32_t color_format, bandwidth, allow_video_fields;
	const char *p_ndi_name;
} NDIlib_recv_create_v3_t;
typedef struct { const char *p_ndi_name; const char *p_groups; int32_t clock_video, clock_audio; } NDIlib_send_create_t;
typedef struct { const char *p_ndi_name; const char *p_groups; } NDIlib_routing_create_t;
typedef struct {
	int32_t xres, yres, FourCC, frame_rate_N, frame_rate_D;
	float picture_aspect_ratio;
	int32_t frame_format_type;
	int64_t timecode;
	uint8_t *p_data;
	int32_t line_stride_in_bytes;
	const char *p_metadata;
	int64_t timestamp;
} NDIlib_video_frame_v2_t;
typedef struct {
	int32_t sample_rate, no_channels, no_samples;
	int64_t timecode;
	float *p_data;
	int32_t channel_stride_in_bytes;
	const char *p_metadata;
	int64_t timestamp;
} NDIlib_audio_frame_v2_t;
typedef struct {
	int32_t sample_rate, no_channels, no_samples;
	int64_t timecode;
	int32_t FourCC;
	uint8_t *p_data;
	int32_t channel_stride_in_bytes;
	const char *p_metadata;
	int64_t timestamp;
} NDIlib_audio_frame_v3_t;
typedef struct { int32_t length; int64_t timecode; char *p_data; } NDIlib_metadata_frame_t;
typedef struct { int32_t on_program, on_preview; } NDIlib_tally_t;

#define FOURCC(a, b, c, d) ((uint32_t)(a) | ((uint32_t)(b) << 8) | ((uint32_t)(c) << 16) | ((uint32_t)(d) << 24))
#define FOURCC_UYVY FOURCC('U', 'Y', 'V', 'Y')
#define FOURCC_BGRA FOURCC('B', 'G', 'R', 'A')
#define FOURCC_BGRX FOURCC('B', 'G', 'R', 'X')
#define FOURCC_NV12 FOURCC('N', 'V', '1', '2')
#define FOURCC_I420 FOURCC('I', '4', '2', '0')
#define FOURCC_YV12 FOURCC('Y', 'V', '1', '2')
#define FOURCC_FLTP FOURCC('F', 'L', 'T', 'p')

enum { FRAME_NONE, FRAME_VIDEO, FRAME_AUDIO, FRAME_METADATA };
enum { MSG_VIDEO = 1, MSG_AUDIO, MSG_METADATA, MSG_HELLO, MSG_TALLY };
enum { BANDWIDTH_LOWEST = 0 };
#define URL_SIZE 64

typedef struct { uint32_t type, size; } msg_header;
typedef struct {
	int32_t xres, yres, fourcc, rate_n, rate_d, format_type, stride;
	float aspect;
	int64_t timecode;
} video_header;
typedef struct { int32_t sample_rate, channels, samples, unused; int64_t timecode; } audio_header;
typedef struct { int64_t timecode; } metadata_header;
typedef struct { int32_t program, preview; } tally_message;

static int64_t now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return (int64_t)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static void copy_string(char *dst, size_t size, const char *src)
{
	snprintf(dst, size, "%s", src ? src : "");
}

/* ---- Announcements: one file per source, "key=value" lines ---- */

typedef struct {
	char name[300], url[URL_SIZE], web[160], route[300], route_url[URL_SIZE];
	int pid, dest;
} announcement;

static const char *stub_dir(void)
{
	static char dir[PATH_MAX];
	const char *env = getenv("NDI_STUB_DIR"), *tmp = getenv("TMPDIR");
	if (env && *env)
		copy_string(dir, sizeof dir, env);
	else
		snprintf(dir, sizeof dir, "%s/ndi-stub", tmp && *tmp ? tmp : "/tmp");
	mkdir(dir, 0777);
	return dir;
}

static int read_announcement(const char *path, announcement *a)
{
	char line[512];
	FILE *f = fopen(path, "r");
	if (!f)
		return 0;
	memset(a, 0, sizeof *a);
	while (fgets(line, sizeof line, f)) {
		char *value = strchr(line, '=');
		if (!value)
			continue;
		*value++ = 0;
		value[strcspn(value, "\n")] = 0;
		if (!strcmp(line, "name")) copy_string(a->name, sizeof a->name, value);
		else if (!strcmp(line, "url")) copy_string(a->url, sizeof a->url, value);
		else if (!strcmp(line, "web")) copy_string(a->web, sizeof a->web, value);
		else if (!strcmp(line, "route")) copy_string(a->route, sizeof a->route, value);
		else if (!strcmp(line, "route_url")) copy_string(a->route_url, sizeof a->route_url, value);
		else if (!strcmp(line, "pid")) a->pid = atoi(value);
		else if (!strcmp(line, "dest")) a->dest = atoi(value);
	}
	fclose(f);
	return a->name[0] && a->url[0] && a->pid > 0;
}

static int by_name(const void *a, const void *b)
{
	return strcmp(((const announcement *)a)->name, ((const announcement *)b)->name);
}

/* The announcements whose process is alive, sorted by name; those of dead processes are removed. */
static announcement *scan_announcements(int *count)
{
	const char *dir = stub_dir();
	announcement *list = NULL;
	int n = 0, cap = 0;
	DIR *d = opendir(dir);
	struct dirent *e;
	while (d && (e = readdir(d))) {
		char path[PATH_MAX];
		size_t len = strlen(e->d_name);
		if (len < 5 || strcmp(e->d_name + len - 4, ".ndi"))
			continue;
		snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
		if (n == cap)
			list = realloc(list, (cap = cap ? cap * 2 : 16) * sizeof *list);
		if (!read_announcement(path, &list[n]))
			continue;
		if (kill(list[n].pid, 0) == 0 || errno == EPERM)
			n++;
		else if (errno == ESRCH)
			unlink(path);
	}
	if (d)
		closedir(d);
	qsort(list, n, sizeof *list, by_name);
	*count = n;
	return list;
}

/* Finds an announcement by url when one is given, else (or when none has that url) by name. */
static int find_announcement(const char *url, const char *name, announcement *out)
{
	int n, found = 0;
	announcement *list = scan_announcements(&n);
	for (int i = 0; i < n && found != 2; i++) {
		if (url && *url && !strcmp(list[i].url, url)) {
			*out = list[i];
			found = 2;
		} else if (!found && name && *name && !strcmp(list[i].name, name)) {
			*out = list[i];
			found = 1;
		}
	}
	free(list);
	return found;
}

static void full_name(char *dst, size_t size, const char *name)
{
	char host[256] = "localhost";
	gethostname(host, sizeof host - 1);
	snprintf(dst, size, "%s (%s)", host, name ? name : "");
}

/* ---- Library ---- */

/* Finders, senders, routings and receivers are made only between initialize and destroy. */
static _Atomic int initialized;

int NDIlib_initialize(void)
{
	initialized = 1;
	return 1;
}

void NDIlib_destroy(void)
{
	initialized = 0;
}

/* ---- Finder ---- */

typedef struct {
	char *seen;             /* the list this finder last gave or reported changed, as text */
	NDIlib_source_t *sources;
	char *strings;
} finder;

static char *list_text(announcement *list, int n)
{
	char *text = calloc(n + 1, sizeof list->name + sizeof list->url + 2);
	for (int i = 0; i < n; i++)
		sprintf(text + strlen(text), "%s\t%s\n", list[i].name, list[i].url);
	return text;
}

void *NDIlib_find_create_v2(const NDIlib_find_create_t *settings)
{
	(void)settings; /* groups and extra IPs are not used on loopback */
	return initialized ? calloc(1, sizeof(finder)) : NULL;
}

void NDIlib_find_destroy(void *instance)
{
	finder *f = instance;
	if (!f)
		return;
	free(f->seen);
	free(f->sources);
	free(f->strings);
	free(f);
}

int NDIlib_find_wait_for_sources(void *instance, int64_t timeout_in_ms)
{
	finder *f = instance;
	int64_t deadline = now_ms() + timeout_in_ms;
	if (!f)
		return 0;
	for (;;) {
		int n;
		announcement *list = scan_announcements(&n);
		char *text = list_text(list, n);
		free(list);
		if (!f->seen || strcmp(text, f->seen)) {
			free(f->seen);
			f->seen = text;
			return 1;
		}
		free(text);
		if (now_ms() >= deadline)
			return 0;
		usleep(20000);
	}
}

const NDIlib_source_t *NDIlib_find_get_current_sources(void *instance, uint32_t *p_no_sources)
{
	finder *f = instance;
	int n;
	announcement *list;
	char *s;
	if (!f) {
		*p_no_sources = 0;
		return NULL;
	}
	list = scan_announcements(&n);
	free(f->seen);
	f->seen = list_text(list, n);
	free(f->sources);
	free(f->strings);
	f->sources = calloc(n + 1, sizeof *f->sources);
	s = f->strings = calloc(n + 1, sizeof list->name + sizeof list->url);
	for (int i = 0; i < n; i++) {
		f->sources[i].p_ndi_name = strcpy(s, list[i].name);
		s += strlen(s) + 1;
		f->sources[i].p_url_address = strcpy(s, list[i].url);
		s += strlen(s) + 1;
	}
	free(list);
	*p_no_sources = n;
	return n ? f->sources : NULL;
}

const NDIlib_source_t *NDIlib_find_get_sources(void *instance, uint32_t *p_no_sources, int64_t timeout_in_ms)
{
	NDIlib_find_wait_for_sources(instance, timeout_in_ms);
	return NDIlib_find_get_current_sources(instance, p_no_sources);
}

/* ---- Sender: a listener on 127.0.0.1 with a thread that takes in receivers and writes to them ---- */

#define QUEUE_MAX 64

typedef struct {
	int refs;
	int video;
	size_t size;
	unsigned char data[];
} message;

enum { CLIENT_NEW, CLIENT_RECEIVER, CLIENT_HTTP, CLIENT_GONE };

typedef struct {
	int fd, state;
	message *queue[QUEUE_MAX];
	int head, queued, videos;
	size_t offset;          /* bytes of the head message already written */
	unsigned char in[64];
	size_t in_len;
} client;

typedef struct sender {
	pthread_mutex_t lock;
	pthread_t thread;
	int listen_fd, wake[2], stop, port, dest;
	client **clients;
	int client_count, client_cap;
	char name[300], web[160], route[300], route_url[URL_SIZE], path[PATH_MAX];
	NDIlib_source_t route_source;
	void (*on_tally)(int program, int preview);
} sender;

static void message_unref(message *m)
{
	if (m && --m->refs == 0)
		free(m);
}

/* Writes the announcement to a temporary file and renames it, so a finder never reads half of it. */
static void announce(sender *s)
{
	char tmp[PATH_MAX + 8];
	FILE *f;
	snprintf(tmp, sizeof tmp, "%s.tmp", s->path);
	if (!(f = fopen(tmp, "w")))
		return;
	fprintf(f, "name=%s\nurl=127.0.0.1:%d\npid=%d\nweb=%s\ndest=%d\nroute=%s\nroute_url=%s\n",
			s->name, s->port, (int)getpid(), s->web, s->dest, s->route, s->route_url);
	fclose(f);
	rename(tmp, s->path);
}

static void wake(int fd)
{
	char c = 1;
	if (write(fd, &c, 1) < 0) {
		/* the pipe is full, so a wake-up is already pending */
	}
}

static int enqueue(client *c, message *m)
{
	/* A receiver still behind on a video frame skips this one, so the next frame it gets is whole. */
	if (c->queued == QUEUE_MAX || (m->video && c->videos))
		return 0;
	c->queue[(c->head + c->queued++) % QUEUE_MAX] = m;
	c->videos += m->video;
	m->refs++;
	return 1;
}

static void flush_client(client *c)
{
	while (c->queued && c->state != CLIENT_GONE) {
		message *m = c->queue[c->head];
		ssize_t n = send(c->fd, m->data + c->offset, m->size - c->offset, MSG_NOSIGNAL | MSG_DONTWAIT);
		if (n < 0) {
			if (errno != EAGAIN && errno != EWOULDBLOCK)
				c->state = CLIENT_GONE;
			return;
		}
		if ((c->offset += n) < m->size)
			continue;
		c->offset = 0;
		c->videos -= m->video;
		c->head = (c->head + 1) % QUEUE_MAX;
		c->queued--;
		message_unref(m);
	}
	if (c->state == CLIENT_HTTP && !c->queued)
		c->state = CLIENT_GONE;
}

static message *message_alloc(size_t size)
{
	message *m = malloc(sizeof *m + size);
	m->refs = 1;
	m->video = 0;
	m->size = size;
	return m;
}

static message *message_new(uint32_t type, const void *header, size_t header_size, const void *data, size_t size)
{
	msg_header h = { type, (uint32_t)(header_size + size) };
	message *m = message_alloc(sizeof h + header_size + size);
	m->video = type == MSG_VIDEO;
	memcpy(m->data, &h, sizeof h);
	memcpy(m->data + sizeof h, header, header_size);
	if (size)
		memcpy(m->data + sizeof h + header_size, data, size);
	return m;
}

static void answer_http(sender *s, client *c)
{
	char page[512], response[768];
	message *m;
	snprintf(page, sizeof page, "<html><body><h1>%s</h1><p>Stand-in NDI source at 127.0.0.1:%d</p></body></html>\n",
			s->name, s->port);
	snprintf(response, sizeof response, "HTTP/1.0 200 OK\r\nContent-Type: text/html\r\n"
			"Content-Length: %zu\r\nConnection: close\r\n\r\n%s", strlen(page), page);
	m = message_alloc(strlen(response));
	memcpy(m->data, response, m->size);
	c->state = CLIENT_HTTP;
	enqueue(c, m);
	message_unref(m);
}

/* Reads what a client sent: a hello makes it a receiver, a tally is recorded, "GET " asks for the web page. */
static void read_client(sender *s, client *c)
{
	ssize_t n;
	while ((n = recv(c->fd, c->in + c->in_len, sizeof c->in - c->in_len, MSG_DONTWAIT)) > 0) {
		c->in_len += n;
		if (c->state == CLIENT_NEW && c->in_len >= 4 && !memcmp(c->in, "GET ", 4)) {
			if (s->web[0])
				answer_http(s, c);
			else
				c->state = CLIENT_GONE;
		}
		if (c->state == CLIENT_HTTP) {
			c->in_len = 0;
			continue;
		}
		while (c->in_len >= sizeof(msg_header)) {
			msg_header h;
			memcpy(&h, c->in, sizeof h);
			if (h.size > sizeof c->in - sizeof h) {
				c->state = CLIENT_GONE;
				return;
			}
			if (c->in_len < sizeof h + h.size)
				break;
			if (h.type == MSG_HELLO) {
				c->state = CLIENT_RECEIVER;
			} else if (h.type == MSG_TALLY && h.size == sizeof(tally_message) && s->on_tally) {
				tally_message t;
				memcpy(&t, c->in + sizeof h, sizeof t);
				s->on_tally(t.program, t.preview);
			}
			memmove(c->in, c->in + sizeof h + h.size, c->in_len - sizeof h - h.size);
			c->in_len -= sizeof h + h.size;
		}
	}
	if (n == 0 || (n < 0 && errno != EAGAIN && errno != EWOULDBLOCK))
		c->state = CLIENT_GONE;
}

static void accept_clients(sender *s)
{
	int fd;
	while ((fd = accept4(s->listen_fd, NULL, NULL, SOCK_NONBLOCK | SOCK_CLOEXEC)) >= 0) {
		client *c = calloc(1, sizeof *c);
		c->fd = fd;
		if (s->client_count == s->client_cap)
			s->clients = realloc(s->clients, (s->client_cap = s->client_cap ? s->client_cap * 2 : 8) * sizeof *s->clients);
		s->clients[s->client_count++] = c;
	}
}

static void client_free(client *c)
{
	close(c->fd);
	while (c->queued) {
		message_unref(c->queue[c->head]);
		c->head = (c->head + 1) % QUEUE_MAX;
		c->queued--;
	}
	free(c);
}

static void *sender_loop(void *arg)
{
	sender *s = arg;
	pthread_mutex_lock(&s->lock);
	while (!s->stop) {
		int n = s->client_count;
		struct pollfd *fds = calloc(n + 2, sizeof *fds);
		char drain[64];
		fds[0].fd = s->wake[0];
		fds[0].events = POLLIN;
		fds[1].fd = s->listen_fd;
		fds[1].events = POLLIN;
		for (int i = 0; i < n; i++) {
			fds[i + 2].fd = s->clients[i]->fd;
			fds[i + 2].events = POLLIN | (s->clients[i]->queued ? POLLOUT : 0);
		}
		pthread_mutex_unlock(&s->lock);
		poll(fds, n + 2, -1);
		pthread_mutex_lock(&s->lock);
		while (read(s->wake[0], drain, sizeof drain) > 0)
			;
		accept_clients(s);
		/* Clients are only appended elsewhere, so the first n are those polled. */
		for (int i = 0; i < n; i++) {
			client *c = s->clients[i];
			if (fds[i + 2].revents & (POLLIN | POLLHUP | POLLERR))
				read_client(s, c);
			flush_client(c);
		}
		free(fds);
		for (int i = 0; i < s->client_count; i++) {
			if (s->clients[i]->state == CLIENT_GONE) {
				client_free(s->clients[i]);
				s->clients[i--] = s->clients[--s->client_count];
			}
		}
	}
	pthread_mutex_unlock(&s->lock);
	return NULL;
}

static sender *sender_create(const char *name, int dest)
{
	struct sockaddr_in addr = { .sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_LOOPBACK) };
	socklen_t len = sizeof addr;
	sender *s;
	if (!initialized)
		return NULL;
	s = calloc(1, sizeof *s);
	s->listen_fd = socket(AF_INET, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0);
	if (s->listen_fd < 0 || bind(s->listen_fd, (struct sockaddr *)&addr, sizeof addr) < 0
			|| listen(s->listen_fd, 16) < 0 || getsockname(s->listen_fd, (struct sockaddr *)&addr, &len) < 0
			|| pipe2(s->wake, O_NONBLOCK | O_CLOEXEC) < 0) {
		if (s->listen_fd >= 0)
			close(s->listen_fd);
		free(s);
		return NULL;
	}
	s->port = ntohs(addr.sin_port);
	s->dest = dest;
	full_name(s->name, sizeof s->name, name);
	snprintf(s->path, sizeof s->path, "%s/%d.ndi", stub_dir(), s->port);
	pthread_mutex_init(&s->lock, NULL);
	announce(s);
	pthread_create(&s->thread, NULL, sender_loop, s);
	return s;
}

static void sender_destroy(sender *s)
{
	if (!s)
		return;
	pthread_mutex_lock(&s->lock);
	s->stop = 1;
	wake(s->wake[1]);
	pthread_mutex_unlock(&s->lock);
	pthread_join(s->thread, NULL);
	unlink(s->path);
	for (int i = 0; i < s->client_count; i++)
		client_free(s->clients[i]);
	free(s->clients);
	close(s->listen_fd);
	close(s->wake[0]);
	close(s->wake[1]);
	pthread_mutex_destroy(&s->lock);
	free(s);
}

/* Queues one message to every receiver; it never waits on a slow one. */
static void sender_send(sender *s, message *m)
{
	int queued = 0;
	pthread_mutex_lock(&s->lock);
	accept_clients(s);
	for (int i = 0; i < s->client_count; i++) {
		client *c = s->clients[i];
		if (c->state == CLIENT_NEW)
			read_client(s, c);
		if (c->state == CLIENT_RECEIVER)
			queued |= enqueue(c, m);
	}
	if (queued)
		wake(s->wake[1]);
	/* Under the lock, as the sender thread drops its references. */
	message_unref(m);
	pthread_mutex_unlock(&s->lock);
}

void *NDIlib_send_create(const NDIlib_send_create_t *settings)
{
	return sender_create(settings ? settings->p_ndi_name : NULL, 0);
}

void NDIlib_send_destroy(void *instance)
{
	sender_destroy(instance);
}

static size_t video_size(const NDIlib_video_frame_v2_t *v)
{
	size_t plane = (size_t)v->line_stride_in_bytes * v->yres;
	uint32_t fourcc = v->FourCC;
	/* The chroma of an odd last row has a row of its own. */
	if (fourcc == FOURCC_NV12 || fourcc == FOURCC_I420 || fourcc == FOURCC_YV12)
		return plane + (size_t)v->line_stride_in_bytes * ((v->yres + 1) / 2);
	return plane;
}

void NDIlib_send_send_video_v2(void *instance, const NDIlib_video_frame_v2_t *v)
{
	video_header h;
	if (!instance || !v || !v->p_data || v->xres <= 0 || v->yres <= 0 || v->line_stride_in_bytes <= 0)
		return;
	h = (video_header) { v->xres, v->yres, v->FourCC, v->frame_rate_N, v->frame_rate_D,
			v->frame_format_type, v->line_stride_in_bytes, v->picture_aspect_ratio, v->timecode };
	sender_send(instance, message_new(MSG_VIDEO, &h, sizeof h, v->p_data, video_size(v)));
}

/* ---- Routing: a destination is a sender that sends nothing and names the source it routes to ---- */

void *NDIlib_routing_create(const NDIlib_routing_create_t *settings)
{
	return sender_create(settings ? settings->p_ndi_name : NULL, 1);
}

void NDIlib_routing_destroy(void *instance)
{
	sender_destroy(instance);
}

int NDIlib_routing_change(void *instance, const NDIlib_source_t *source)
{
	sender *s = instance;
	if (!s)
		return 0;
	pthread_mutex_lock(&s->lock);
	copy_string(s->route, sizeof s->route, source ? source->p_ndi_name : NULL);
	copy_string(s->route_url, sizeof s->route_url, source ? source->p_url_address : NULL);
	announce(s);
	pthread_mutex_unlock(&s->lock);
	return 1;
}

int NDIlib_routing_clear(void *instance)
{
	return NDIlib_routing_change(instance, NULL);
}

const NDIlib_source_t *NDIlib_routing_get_source_name(void *instance)
{
	sender *s = instance;
	if (!s)
		return NULL;
	pthread_mutex_lock(&s->lock);
	s->route_source.p_ndi_name = s->route[0] ? s->route : NULL;
	s->route_source.p_url_address = s->route_url[0] ? s->route_url : NULL;
	pthread_mutex_unlock(&s->lock);
	return &s->route_source;
}

int NDIlib_routing_get_no_connections(void *instance, int64_t timeout_in_ms)
{
	sender *s = instance;
	int64_t deadline = now_ms() + timeout_in_ms;
	int count;
	if (!s)
		return 0;
	for (;;) {
		count = 0;
		pthread_mutex_lock(&s->lock);
		for (int i = 0; i < s->client_count; i++)
			count += s->clients[i]->state == CLIENT_RECEIVER;
		pthread_mutex_unlock(&s->lock);
		if (count || now_ms() >= deadline)
			return count;
		usleep(10000);
	}
}

/* ---- Receiver ---- */

typedef struct receiver {
	struct receiver *next;  /* in the list of live receivers */
	intptr_t handle;        /* what the caller holds; never used twice, so a destroyed one stays gone */
	pthread_mutex_t lock;
	int wake[2];
	int busy;               /* calls in progress; the last to leave a destroyed receiver frees it */
	_Atomic int destroyed;
	char name[300], url[URL_SIZE];
	int bandwidth;
	int media_fd, dest_fd; /* the source's frames; the routing destination followed, if any */
	char media_url[URL_SIZE], dest_url[URL_SIZE];
	int64_t next_resolve;
	int tally_set;
	tally_message tally;
} receiver;

static pthread_mutex_t receivers_lock = PTHREAD_MUTEX_INITIALIZER;
static receiver *receivers;
static intptr_t last_handle;

static int connect_url(const char *url)
{
	struct sockaddr_in addr = { .sin_family = AF_INET };
	char host[64];
	const char *colon = strrchr(url, ':');
	int fd;
	if (!colon || colon - url >= (int)sizeof host)
		return -1;
	memcpy(host, url, colon - url);
	host[colon - url] = 0;
	addr.sin_port = htons(atoi(colon + 1));
	/* The stand-in works on loopback only. */
	if (inet_pton(AF_INET, host, &addr.sin_addr) != 1 || (ntohl(addr.sin_addr.s_addr) >> 24) != 127)
		return -1;
	fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
	if (fd >= 0 && connect(fd, (struct sockaddr *)&addr, sizeof addr) < 0) {
		close(fd);
		fd = -1;
	}
	return fd;
}

static void send_message(int fd, uint32_t type, const void *payload, uint32_t size)
{
	unsigned char buf[sizeof(msg_header) + sizeof(tally_message)];
	msg_header h = { type, size };
	memcpy(buf, &h, sizeof h);
	memcpy(buf + sizeof h, payload, size);
	send(fd, buf, sizeof h + size, MSG_NOSIGNAL);
}

/*
 * Where the receiver's source is now: the url to take frames from and, when the source is a routing
 * destination, the destination's own url. The web-control URL goes to web when given.
 */
static void resolve(receiver *r, char *media_url, char *dest_url, char *web)
{
	announcement a, routed;
	media_url[0] = dest_url[0] = 0;
	if (web)
		web[0] = 0;
	if (!find_announcement(r->url, r->name, &a)) {
		copy_string(media_url, sizeof a.url, r->url);
		return;
	}
	if (a.dest) {
		copy_string(dest_url, sizeof a.url, a.url);
		if (!find_announcement(a.route_url, a.route, &routed) || routed.dest)
			return;
		a = routed;
	}
	copy_string(media_url, sizeof a.url, a.url);
	if (web)
		copy_string(web, sizeof a.web, a.web);
}

/* Returns 1 when it made a new connection. */
static int reconnect(int *fd, char *current, const char *url)
{
	if (*fd >= 0 && !strcmp(current, url))
		return 0;
	if (*fd >= 0)
		close(*fd);
	*fd = url[0] ? connect_url(url) : -1;
	copy_string(current, URL_SIZE, *fd >= 0 ? url : "");
	if (*fd >= 0)
		send_message(*fd, MSG_HELLO, NULL, 0);
	return *fd >= 0;
}

/* Connects, or connects again when the source came back or the route changed; at most every 200 ms. */
static void maintain(receiver *r)
{
	char media_url[URL_SIZE], dest_url[URL_SIZE];
	if (now_ms() < r->next_resolve)
		return;
	resolve(r, media_url, dest_url, NULL);
	pthread_mutex_lock(&r->lock);
	reconnect(&r->dest_fd, r->dest_url, dest_url);
	if (reconnect(&r->media_fd, r->media_url, media_url) && r->tally_set)
		send_message(r->media_fd, MSG_TALLY, &r->tally, sizeof r->tally);
	r->next_resolve = now_ms() + 200;
	pthread_mutex_unlock(&r->lock);
}

void *NDIlib_recv_create_v3(const NDIlib_recv_create_v3_t *settings)
{
	receiver *r;
	const char *name = settings ? settings->source_to_connect_to.p_ndi_name : NULL;
	const char *url = settings ? settings->source_to_connect_to.p_url_address : NULL;
	if (!initialized || ((!name || !*name) && (!url || !*url)))
		return NULL;
	r = calloc(1, sizeof *r);
	if (pipe2(r->wake, O_NONBLOCK | O_CLOEXEC) < 0) {
		free(r);
		return NULL;
	}
	copy_string(r->name, sizeof r->name, name);
	copy_string(r->url, sizeof r->url, url);
	r->bandwidth = settings->bandwidth;
	r->media_fd = r->dest_fd = -1;
	pthread_mutex_init(&r->lock, NULL);
	pthread_mutex_lock(&receivers_lock);
	r->handle = ++last_handle;
	r->next = receivers;
	receivers = r;
	pthread_mutex_unlock(&receivers_lock);
	return (void *)r->handle;
}

static void receiver_free(receiver *r)
{
	if (r->media_fd >= 0)
		close(r->media_fd);
	if (r->dest_fd >= 0)
		close(r->dest_fd);
	close(r->wake[0]);
	close(r->wake[1]);
	pthread_mutex_destroy(&r->lock);
	free(r);
}

/* The link to the live receiver a handle names, or to the list's end; receivers_lock is held. */
static receiver **receiver_link(void *instance)
{
	receiver **p = &receivers;
	while (*p && (*p)->handle != (intptr_t)instance)
		p = &(*p)->next;
	return p;
}

/* The live receiver a handle names, counted as busy until receiver_leave; NULL once destroyed. */
static receiver *receiver_enter(void *instance)
{
	receiver *r;
	pthread_mutex_lock(&receivers_lock);
	if ((r = *receiver_link(instance)))
		r->busy++;
	pthread_mutex_unlock(&receivers_lock);
	return r;
}

/* Returns 1 when this was the last call on a destroyed receiver, which is then freed. */
static int receiver_leave(receiver *r)
{
	int last;
	pthread_mutex_lock(&receivers_lock);
	last = --r->busy == 0 && r->destroyed;
	pthread_mutex_unlock(&receivers_lock);
	if (last)
		receiver_free(r);
	return last;
}

/* A capture in progress returns at once; the memory is released when the last call has left. */
void NDIlib_recv_destroy(void *instance)
{
	receiver *r, **p;
	int idle = 0;
	pthread_mutex_lock(&receivers_lock);
	p = receiver_link(instance);
	if ((r = *p)) {
		*p = r->next;
		r->destroyed = 1;
		wake(r->wake[1]);
		idle = r->busy == 0;
	}
	pthread_mutex_unlock(&receivers_lock);
	if (idle)
		receiver_free(r);
}

/* Reads exactly size bytes, or fails when the source goes or the receiver is destroyed. */
static int read_full(receiver *r, int fd, void *buf, size_t size)
{
	size_t done = 0;
	while (done < size) {
		struct pollfd fds[2] = { { fd, POLLIN, 0 }, { r->wake[0], POLLIN, 0 } };
		ssize_t n;
		poll(fds, 2, -1);
		if (r->destroyed)
			return -1;
		n = recv(fd, (char *)buf + done, size - done, MSG_DONTWAIT);
		if (n == 0 || (n < 0 && errno != EAGAIN && errno != EWOULDBLOCK && errno != EINTR))
			return -1;
		if (n > 0)
			done += n;
	}
	return 0;
}

static uint32_t bgrx_from_yuv(int y, int u, int v)
{
	int c = y - 16 < 0 ? 0 : y - 16, d = u - 128, e = v - 128;
	int r = (298 * c + 409 * e + 128) >> 8;
	int g = (298 * c - 100 * d - 208 * e + 128) >> 8;
	int b = (298 * c + 516 * d + 128) >> 8;
	r = r < 0 ? 0 : r > 255 ? 255 : r;
	g = g < 0 ? 0 : g > 255 ? 255 : g;
	b = b < 0 ? 0 : b > 255 ? 255 : b;
	return 0xFF000000u | (uint32_t)r << 16 | (uint32_t)g << 8 | (uint32_t)b;
}

/* Video as NDI gives it for color_format BGRX_BGRA: BGRA and BGRX as sent, UYVY and NV12 as BGRX. */
static int deliver_video(receiver *r, NDIlib_video_frame_v2_t *v, unsigned char *payload, size_t size)
{
	video_header h;
	unsigned char *src = payload + sizeof h;
	size_t data = size - sizeof h;
	int step, width, height, yuv, nv12;
	memcpy(&h, payload, sizeof h);
	nv12 = (uint32_t)h.fourcc == FOURCC_NV12;
	yuv = nv12 || (uint32_t)h.fourcc == FOURCC_UYVY;
	memset(v, 0, sizeof *v);
	v->FourCC = h.fourcc;
	v->frame_rate_N = h.rate_n;
	v->frame_rate_D = h.rate_d;
	v->picture_aspect_ratio = h.aspect;
	v->frame_format_type = h.format_type;
	v->timecode = h.timecode;
	if (!yuv && (uint32_t)h.fourcc != FOURCC_BGRA && (uint32_t)h.fourcc != FOURCC_BGRX) {
		/* Other formats are passed on as they were sent. */
		v->xres = h.xres;
		v->yres = h.yres;
		v->line_stride_in_bytes = h.stride;
		v->p_data = malloc(data ? data : 1);
		memcpy(v->p_data, src, data);
		return FRAME_VIDEO;
	}
	if ((size_t)h.stride < (nv12 ? (size_t)h.xres : yuv ? (size_t)(h.xres + 1) / 2 * 4 : (size_t)h.xres * 4)
			|| data < (size_t)h.stride * (h.yres + (nv12 ? (h.yres + 1) / 2 : 0)))
		return FRAME_NONE;
	/* At the lowest bandwidth the receiver gets a proxy at half width and half height. */
	step = r->bandwidth == BANDWIDTH_LOWEST ? 2 : 1;
	width = h.xres / step > 0 ? h.xres / step : 1;
	height = h.yres / step > 0 ? h.yres / step : 1;
	uint32_t *out = malloc((size_t)width * height * 4);
	for (int y = 0; y < height; y++) {
		const unsigned char *row = src + (size_t)y * step * h.stride;
		for (int x = 0; x < width; x++) {
			int sx = x * step;
			if (nv12) {
				/* The UV plane follows the Y plane: one U,V pair for each 2x2 block. */
				const unsigned char *uv = src + (size_t)(h.yres + y * step / 2) * h.stride + (sx & ~1);
				out[(size_t)y * width + x] = bgrx_from_yuv(row[sx], uv[0], uv[1]);
			} else if (yuv) {
				const unsigned char *pair = row + (sx / 2) * 4;
				out[(size_t)y * width + x] = bgrx_from_yuv(pair[1 + (sx & 1) * 2], pair[0], pair[2]);
			} else {
				memcpy(&out[(size_t)y * width + x], row + (size_t)sx * 4, 4);
			}
		}
	}
	v->xres = width;
	v->yres = height;
	v->FourCC = yuv ? (int32_t)FOURCC_BGRX : h.fourcc;
	v->line_stride_in_bytes = width * 4;
	v->p_data = (uint8_t *)out;
	return FRAME_VIDEO;
}

/* Audio is 32-bit float planar with the planes back to back. */
static int deliver_audio(NDIlib_audio_frame_v2_t *a2, NDIlib_audio_frame_v3_t *a3, unsigned char *payload, size_t size)
{
	audio_header h;
	size_t bytes;
	void *samples;
	memcpy(&h, payload, sizeof h);
	bytes = (size_t)h.channels * h.samples * sizeof(float);
	if (h.channels <= 0 || h.samples <= 0 || size - sizeof h < bytes)
		return FRAME_NONE;
	samples = malloc(bytes);
	memcpy(samples, payload + sizeof h, bytes);
	if (a3) {
		*a3 = (NDIlib_audio_frame_v3_t) { h.sample_rate, h.channels, h.samples, h.timecode, (int32_t)FOURCC_FLTP,
				samples, h.samples * (int32_t)sizeof(float), NULL, 0 };
	} else {
		*a2 = (NDIlib_audio_frame_v2_t) { h.sample_rate, h.channels, h.samples, h.timecode, samples,
				h.samples * (int32_t)sizeof(float), NULL, 0 };
	}
	return FRAME_AUDIO;
}

static int deliver_metadata(NDIlib_metadata_frame_t *m, unsigned char *payload, size_t size)
{
	metadata_header h;
	size_t length = size - sizeof h;
	memcpy(&h, payload, sizeof h);
	m->timecode = h.timecode;
	m->p_data = malloc(length + 1);
	memcpy(m->p_data, payload + sizeof h, length);
	m->p_data[length] = 0;
	m->length = (int32_t)strlen(m->p_data) + 1;
	return FRAME_METADATA;
}

/* Reads one message from the source; a frame whose struct pointer is NULL is skipped (FRAME_NONE). */
static int receive_frame(receiver *r, NDIlib_video_frame_v2_t *v, NDIlib_audio_frame_v2_t *a2,
		NDIlib_audio_frame_v3_t *a3, NDIlib_metadata_frame_t *m)
{
	msg_header h;
	unsigned char *payload = NULL;
	int type = FRAME_NONE;
	if (read_full(r, r->media_fd, &h, sizeof h) < 0 || h.size > (1u << 30)
			|| !(payload = malloc(h.size ? h.size : 1)) || read_full(r, r->media_fd, payload, h.size) < 0) {
		free(payload);
		pthread_mutex_lock(&r->lock);
		close(r->media_fd);
		r->media_fd = -1;
		r->media_url[0] = 0;
		r->next_resolve = 0;
		pthread_mutex_unlock(&r->lock);
		return FRAME_NONE;
	}
	if (h.type == MSG_VIDEO && v && h.size >= sizeof(video_header))
		type = deliver_video(r, v, payload, h.size);
	else if (h.type == MSG_AUDIO && (a2 || a3) && h.size >= sizeof(audio_header))
		type = deliver_audio(a2, a3, payload, h.size);
	else if (h.type == MSG_METADATA && m && h.size >= sizeof(metadata_header))
		type = deliver_metadata(m, payload, h.size);
	free(payload);
	return type;
}

static int capture(void *instance, NDIlib_video_frame_v2_t *v, NDIlib_audio_frame_v2_t *a2,
		NDIlib_audio_frame_v3_t *a3, NDIlib_metadata_frame_t *m, int timeout_in_ms)
{
	int64_t deadline = now_ms() + (timeout_in_ms > 0 ? timeout_in_ms : 0);
	int type = FRAME_NONE;
	receiver *r = receiver_enter(instance);
	if (!r)
		return FRAME_NONE;
	while (!r->destroyed) {
		int64_t left;
		struct pollfd fds[2] = { { r->wake[0], POLLIN, 0 }, { r->media_fd, POLLIN, 0 } };
		maintain(r);
		fds[1].fd = r->media_fd;
		left = deadline - now_ms();
		poll(fds, r->media_fd >= 0 ? 2 : 1, left <= 0 ? 0 : left > 200 ? 200 : (int)left);
		if (r->destroyed)
			break;
		if ((fds[1].revents & (POLLIN | POLLHUP | POLLERR)) && (type = receive_frame(r, v, a2, a3, m)) != FRAME_NONE)
			break;
		if (now_ms() >= deadline)
			break;
	}
	if (receiver_leave(r)) {
		/* The receiver was destroyed, so a frame read just before is freed here. */
		if (type == FRAME_VIDEO)
			free(v->p_data);
		else if (type == FRAME_AUDIO)
			free(a3 ? (void *)a3->p_data : (void *)a2->p_data);
		else if (type == FRAME_METADATA)
			free(m->p_data);
		return FRAME_NONE;
	}
	return type;
}

int NDIlib_recv_capture_v2(void *instance, NDIlib_video_frame_v2_t *v, NDIlib_audio_frame_v2_t *a,
		NDIlib_metadata_frame_t *m, int timeout_in_ms)
{
	return capture(instance, v, a, NULL, m, timeout_in_ms);
}

int NDIlib_recv_capture_v3(void *instance, NDIlib_video_frame_v2_t *v, NDIlib_audio_frame_v3_t *a,
		NDIlib_metadata_frame_t *m, int timeout_in_ms)
{
	return capture(instance, v, NULL, a, m, timeout_in_ms);
}

/* Each buffer belongs to its frame, so any receiver handle frees it. */
void NDIlib_recv_free_video_v2(void *instance, NDIlib_video_frame_v2_t *v)
{
	(void)instance;
	if (v) {
		free(v->p_data);
		v->p_data = NULL;
	}
}

void NDIlib_recv_free_audio_v2(void *instance, NDIlib_audio_frame_v2_t *a)
{
	(void)instance;
	if (a) {
		free(a->p_data);
		a->p_data = NULL;
	}
}

void NDIlib_recv_free_audio_v3(void *instance, NDIlib_audio_frame_v3_t *a)
{
	(void)instance;
	if (a) {
		free(a->p_data);
		a->p_data = NULL;
	}
}

void NDIlib_recv_free_metadata(void *instance, NDIlib_metadata_frame_t *m)
{
	(void)instance;
	if (m) {
		free(m->p_data);
		m->p_data = NULL;
	}
}

void NDIlib_recv_free_string(void *instance, const char *string)
{
	(void)instance;
	free((void *)string);
}

/* Sent to the connected source now and again on each (re)connect. */
int NDIlib_recv_set_tally(void *instance, const NDIlib_tally_t *tally)
{
	receiver *r = tally ? receiver_enter(instance) : NULL;
	if (!r)
		return 0;
	pthread_mutex_lock(&r->lock);
	/* JNA writes a true boolean as -1. */
	r->tally = (tally_message) { tally->on_program != 0, tally->on_preview != 0 };
	r->tally_set = 1;
	if (r->media_fd >= 0)
		send_message(r->media_fd, MSG_TALLY, &r->tally, sizeof r->tally);
	pthread_mutex_unlock(&r->lock);
	receiver_leave(r);
	return 1;
}

const char *NDIlib_recv_get_web_control(void *instance)
{
	char media_url[URL_SIZE], dest_url[URL_SIZE], web[160];
	receiver *r = receiver_enter(instance);
	if (!r)
		return NULL;
	resolve(r, media_url, dest_url, web);
	receiver_leave(r);
	return web[0] ? strdup(web) : NULL;
}

#ifdef NDI_STUB_CAMERA
/*
 * ndi-stub-camera NAME: a stand-in NDI camera. It announces NAME with a web page on its own
 * address, sends a moving UYVY test pattern (640x360, 30 fps), 48 kHz stereo sine audio in FLTP
 * frames (a different tone in each channel) and a metadata frame once a second, and prints each
 * tally it receives, until it is stopped.
 */
#include <math.h>

#define WIDTH 640
#define HEIGHT 360
#define FPS 30
#define RATE 48000

static volatile sig_atomic_t running = 1;

static void stop(int signo)
{
	(void)signo;
	running = 0;
}

static void print_tally(int program, int preview)
{
	printf("tally: program=%d preview=%d\n", program, preview);
}

int main(int argc, char **argv)
{
	/* Eight colour bars as Y, U, V: white, yellow, cyan, green, magenta, red, blue, black. */
	static const unsigned char bars[8][3] = { { 180, 128, 128 }, { 162, 44, 142 }, { 131, 156, 44 },
			{ 112, 72, 58 }, { 84, 184, 198 }, { 65, 100, 212 }, { 35, 212, 114 }, { 16, 128, 128 } };
	static unsigned char frame[WIDTH * HEIGHT * 2];
	static float audio[2 * RATE / FPS];
	const int samples = RATE / FPS;
	/* Stereo, or mono (the 440 Hz channel alone) when the second argument is 1. */
	const int channels = argc == 3 && !strcmp(argv[2], "1") ? 1 : 2;
	struct timespec next;
	sender *s;
	if (argc < 2 || argc > 3) {
		fprintf(stderr, "usage: ndi-stub-camera NAME [CHANNELS]\n");
		return 2;
	}
	setvbuf(stdout, NULL, _IOLBF, 0);
	signal(SIGINT, stop);
	signal(SIGTERM, stop);
	NDIlib_initialize();
	NDIlib_send_create_t settings = { argv[1], NULL, 1, 1 };
	if (!(s = NDIlib_send_create(&settings))) {
		perror("ndi-stub-camera");
		return 1;
	}
	pthread_mutex_lock(&s->lock);
	snprintf(s->web, sizeof s->web, "http://127.0.0.1:%d/", s->port);
	s->on_tally = print_tally;
	announce(s);
	pthread_mutex_unlock(&s->lock);
	printf("%s: sending at 127.0.0.1:%d, web control %s\n", s->name, s->port, s->web);
	clock_gettime(CLOCK_MONOTONIC, &next);
	for (long n = 0; running; n++) {
		int64_t timecode = (int64_t)n * 10000000 / FPS;
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x += 2) {
				const unsigned char *bar = bars[((x + n * 4) / (WIDTH / 8) + y / (HEIGHT / 2) * 4) % 8];
				unsigned char *p = frame + (y * WIDTH + x) * 2;
				p[0] = bar[1];
				p[1] = p[3] = bar[0];
				p[2] = bar[2];
			}
		}
		NDIlib_video_frame_v2_t video = { WIDTH, HEIGHT, (int32_t)FOURCC_UYVY, FPS, 1, 16.0f / 9.0f, 1, timecode,
				frame, WIDTH * 2, NULL, 0 };
		NDIlib_send_send_video_v2(s, &video);

		audio_header ah = { RATE, channels, samples, 0, timecode };
		for (int i = 0; i < samples; i++) {
			double t = (double)(n * samples + i) / RATE;
			audio[i] = (float)(0.5 * sin(2 * M_PI * 440 * t));
			audio[samples + i] = (float)(0.5 * sin(2 * M_PI * 660 * t));
		}
		sender_send(s, message_new(MSG_AUDIO, &ah, sizeof ah, audio, channels * samples * sizeof *audio));

		if (n % FPS == 0) {
			char xml[64];
			metadata_header mh = { timecode };
			snprintf(xml, sizeof xml, "<ndi_stub_camera count=\"%ld\"/>", n / FPS + 1);
			sender_send(s, message_new(MSG_METADATA, &mh, sizeof mh, xml, strlen(xml) + 1));
		}

		next.tv_nsec += 1000000000 / FPS;
		if (next.tv_nsec >= 1000000000) {
			next.tv_nsec -= 1000000000;
			next.tv_sec++;
		}
		clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
	}
	NDIlib_send_destroy(s);
	return 0;
}
#endif
