/* Stand-in for the ffmpeg avcodec library: loads, exports nothing. */
