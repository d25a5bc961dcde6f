/* Stand-in for the MSA OAID SDK's native library: loading it is all the plugin needs. */
