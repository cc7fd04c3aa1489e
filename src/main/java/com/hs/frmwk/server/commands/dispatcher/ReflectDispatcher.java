package com.hs.frmwk.server.commands.dispatcher;

import com.hs.frmwk.hnet.HNetMarshal;
import com.hs.frmwk.hnet.HNetMarshalFactory;
import com.hs.frmwk.hnet.IntHolder;
import com.hs.frmwk.hnet.transport.HNetTransport;
import com.hs.frmwk.server.commands.CommandService;
import com.hs.frmwk.server.commands.Dispatcher;

import java.lang.reflect.Method;

/**
 * Reads the total size and one parameter per argument of the service method, calls the method,
 * then sends the parameters back. A parameter comes from the service object's getInstance() where
 * it is an HNetMarshalFactory whose instance fits the argument, else from the argument type's
 * no-argument constructor.
 */
public class ReflectDispatcher implements Dispatcher {
	public void dispatch(HNetTransport trans, CommandService service, byte mark) throws Exception {
		Object target = service.getService();
		Method method = service.getMethod();
		Class[] types = method.getParameterTypes();
		Object[] args = new Object[types.length];
		trans.clearParams();
		trans.add(new IntHolder());
		for( int i = 0; i < types.length; i++ ){
			if( target instanceof HNetMarshalFactory ){
				Object instance = ((HNetMarshalFactory) target).getInstance();
				if( types[i].isInstance(instance) ) args[i] = instance;
			}
			if( null == args[i] ) args[i] = types[i].newInstance();
			trans.add((HNetMarshal) args[i]);
		}
		trans.receiveAll();
		// The total size is not sent back.
		trans.getParamList().remove(0);
		method.invoke(target, args);
		trans.sendAll();
	}
}
