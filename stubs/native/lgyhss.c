/* Stand-in for the SDK agent library liblgyhss (its natives run only after a licence is installed, which never happens): loads, exports nothing. */
