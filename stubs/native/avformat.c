/* Stand-in for the ffmpeg avformat library: loads, exports nothing. */
