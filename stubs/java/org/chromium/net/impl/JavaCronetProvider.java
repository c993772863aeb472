/*
 * Stand-in for the Cronet engine (only its API, org.chromium.net:cronet-api, is served): the
 * provider. CronetProvider.getAllProviders() loads providers by fixed class names, among them this
 * one (the name of Cronet's Java fallback provider), so new CronetEngine.Builder(context) finds it
 * and builds a StandInCronetEngine.
 */
package org.chromium.net.impl;

import android.content.Context;

import org.chromium.net.CronetEngine;
import org.chromium.net.CronetProvider;

public class JavaCronetProvider extends CronetProvider {
	public JavaCronetProvider(Context context) {
		super(context);
	}

	@Override
	public CronetEngine.Builder createBuilder() {
		return new CronetEngine.Builder(new StandInCronetEngineBuilder());
	}

	@Override
	public String getName() {
		return CronetProvider.PROVIDER_NAME_FALLBACK;
	}

	@Override
	public String getVersion() {
		// A fixed value, unlike Cronet, which reports the version of the library it was built as.
		return "113.5672.61";
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
}
