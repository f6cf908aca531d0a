/*
 * Resolves a host name to all its addresses by running InetAddress.getAllByName on a one-thread
 * executor and waiting for the result. An UnknownHostException from the lookup is rethrown
 * unchanged, while an interruption or any other failure is logged and replaced by a new
 * UnknownHostException naming the domain.
 */
package com.jaltatia.eap.cloudsdk;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DNSResolver {
	private static final Logger logger = LoggerFactory.getLogger(DNSResolver.class);
	
	/**
	 * use java builtin API getAllByName()
	 */
	public static InetAddress[] getAddresses(final String domain) throws UnknownHostException {
		ExecutorService executorService = Executors.newFixedThreadPool(1);
        Future<InetAddress[]> future = executorService.submit(new Callable<InetAddress[]>() {
            @Override
            public InetAddress[] call() throws Exception {
                return InetAddress.getAllByName(domain);
            }
        });
        // shutdown only refuses new tasks; the submitted lookup still runs, and the thread ends
        // after it.
        executorService.shutdown();
        InetAddress[] addresses = null;
        try {
            // get waits with no timeout, so this call blocks for as long as the lookup takes.
            addresses = future.get();
        } catch (InterruptedException e) {
        	logger.warn(e.toString(), e);
        	// Restores the interrupt flag that the wait cleared; addresses stays null, so the
        	// exception below is thrown.
        	Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
        	Throwable throwable = e.getCause();
        	if(throwable != null && throwable instanceof UnknownHostException) {
        		throw (UnknownHostException)throwable;
        	}
        	logger.warn(e.toString(), e);
        }
        if (addresses == null) {
        	throw new UnknownHostException("Failed to parse domain:" + domain);
        }
		return addresses;
	}
}
