/* Stand-in for the ffmpeg swscale library: loads, exports nothing. */
