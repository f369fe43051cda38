package com.welteno;

/**
 * Receives a pay plug-in's results as JSON text, e.g. {event:'pay',result:'fail',message:''}.
 */
public interface IPayPluginCallback {
	public void onPaycenterCallback(String params);
}
