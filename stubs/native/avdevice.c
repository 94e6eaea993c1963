/* Stand-in for the ffmpeg avdevice library: loads, exports nothing. */
