/*
 * Stand-in for the native library "crashhandler" that sdk.MyApplication loads at start. The real
 * one can't be had; this empty library lets System.loadLibrary succeed on the host.
 */
