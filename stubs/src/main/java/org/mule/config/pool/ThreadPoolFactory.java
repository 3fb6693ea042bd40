/*
 * Stand-in for Mule 3.0.0's org.mule.config.pool.ThreadPoolFactory, put before mule-core on the
 * classpath of the tests and of the start command. The original looks its factory up through
 * javax.imageio.spi.ServiceRegistry, which on Java 9 and later refuses any class that is not an
 * ImageIO SPI, so no MuleContext could start. This one finds the factory that mule-core lists
 * under META-INF/services with java.util.ServiceLoader instead.
 */
package org.mule.config.pool;

import java.util.Iterator;
import java.util.ServiceLoader;

import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;

import org.mule.api.MuleContext;
import org.mule.api.config.ThreadingProfile;
import org.mule.api.context.MuleContextAware;

public abstract class ThreadPoolFactory implements MuleContextAware
{
    protected MuleContext muleContext;

    public static ThreadPoolFactory newInstance()
    {
        Iterator<ThreadPoolFactory> factories = ServiceLoader.load(ThreadPoolFactory.class,
            ThreadPoolFactory.class.getClassLoader()).iterator();
        if (!factories.hasNext())
        {
            throw new IllegalStateException("No " + ThreadPoolFactory.class.getName() + " is listed under META-INF/services");
        }
        return factories.next();
    }

    public void setMuleContext(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }

    public abstract ThreadPoolExecutor createPool(String name, ThreadingProfile tp);
}
