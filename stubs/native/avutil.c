/* Stand-in for the ffmpeg avutil library: loads, exports nothing. */
