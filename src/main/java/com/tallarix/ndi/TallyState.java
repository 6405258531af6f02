/*
 * Tally states; NDIReceiver sends Both as program plus preview and Off as neither.
 */
package com.tallarix.ndi;

public enum TallyState
{
	Both,
	Program,
	Preview,
	Off
}
