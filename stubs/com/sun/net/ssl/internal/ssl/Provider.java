/* Stand-in for com.sun.net.ssl.internal.ssl.Provider, gone from the JDK after 8: it hands on to the JDK's own JSSE (SunJSSE). */
package com.sun.net.ssl.internal.ssl;

import java.security.Security;

public final class Provider extends java.security.Provider {

	public Provider() {
		super("SunJSSE", System.getProperty("java.specification.version"), "JSSE (the JDK's SunJSSE)");
		putAll(Security.getProvider("SunJSSE"));
	}
}
