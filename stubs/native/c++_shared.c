/* Stand-in for the C++ runtime library: loads, exports nothing. */
