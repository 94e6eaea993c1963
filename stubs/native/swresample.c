/* Stand-in for the ffmpeg swresample library: loads, exports nothing. */
