package com.hs.frmwk.server.commands;

import java.lang.reflect.Method;

/**
 * A configured command: the service object, the name of the method that serves it, and an
 * optional direct dispatcher.
 */
public class CommandService {
	private Object service = null;
	private String methodName = null;
	private String description = null;
	private Dispatcher directDispatcher = null;

	public CommandService(Object service, String methodName, String description, Dispatcher directDispatcher) {
		this.service = service;
		this.methodName = methodName;
		this.description = description;
		this.directDispatcher = directDispatcher;
	}

	public Object getService() { return this.service; }
	public String getDescription() { return this.description; }
	public Dispatcher getDirectDispatcher() { return this.directDispatcher; }

	/**
	 * The first public method of the service object with the configured name.
	 */
	public Method getMethod() throws NoSuchMethodException {
		Method[] methods = this.service.getClass().getMethods();
		for( int i = 0; i < methods.length; i++ ){
			if( methods[i].getName().equals(this.methodName) ) return methods[i];
		}
		throw new NoSuchMethodException(this.service.getClass().getName() + "." + this.methodName);
	}
}
