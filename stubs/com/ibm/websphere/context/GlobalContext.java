// Stand-in for the application server's global context: configuration values by path.
package com.ibm.websphere.context;

public interface GlobalContext {
	Object get(String name);
}
