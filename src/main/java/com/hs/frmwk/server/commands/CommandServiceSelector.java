package com.hs.frmwk.server.commands;

import com.hs.frmwk.AbstractAvalonComponent;

import java.util.HashMap;

import javax.naming.InitialContext;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Selects the service of a command id. Configured from children such as
 * &lt;command id="1001" class="..." method="..." description="..." dispatcher="..."/&gt;: the
 * service object is made once; dispatcher names an optional direct Dispatcher class. On
 * initialize it binds itself in JNDI as COMMAND-SERVICE-SELECTOR.
 */
public class CommandServiceSelector extends AbstractAvalonComponent implements Configurable, Initializable {
	static Logger logger = LogManager.getLogger(CommandServiceSelector.class);
	public static final String JNDI_NAME = "COMMAND-SERVICE-SELECTOR";

	private HashMap services = new HashMap();

	public void configure(Configuration configuration) throws ConfigurationException {
		Configuration[] commandConfs = configuration.getChildren("command");
		for( int i = 0; i < commandConfs.length; i++ ){
			Configuration conf = commandConfs[i];
			int id = conf.getAttributeAsInteger("id");
			try{
				Object service = Class.forName(conf.getAttribute("class")).newInstance();
				String dispatcherClass = conf.getAttribute("dispatcher", null);
				Dispatcher dispatcher = (null == dispatcherClass) ? null : (Dispatcher) Class.forName(dispatcherClass).newInstance();
				services.put(Integer.valueOf(id), new CommandService(service, conf.getAttribute("method", null),
						conf.getAttribute("description", ""), dispatcher));
			}catch(ConfigurationException e){
				throw e;
			}catch(Exception e){
				throw new ConfigurationException("Cannot make the service of command# " + id, conf, e);
			}
		}
	}

	public void initialize() throws Exception {
		new InitialContext().rebind(JNDI_NAME, this);
	}

	/**
	 * The service of the command id, or null when none is configured.
	 */
	public CommandService selectService(int commandId) {
		return (CommandService) services.get(Integer.valueOf(commandId));
	}
}
