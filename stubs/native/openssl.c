/* Stand-in for the OpenSSL library: loads, exports nothing. */
