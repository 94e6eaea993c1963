/* Stand-in for the ffmpeg avfilter library: loads, exports nothing. */
