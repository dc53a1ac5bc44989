package org.apache.dubbo.mw.sgp.protocol.restful;

import org.apache.dubbo.common.URL;

class URLReexportChecker {
	private static final String[] NEED_REEXPORT_PARAMETERS = new String[]{};

	public static boolean isNeedReexport(final URL oldURL, final URL newURL) {
		boolean needReexport = false;
		for (String parameter : NEED_REEXPORT_PARAMETERS) {
			String oldValue = oldURL.getParameter(parameter);
			String newValue = newURL.getParameter(parameter);

			// Both null or equal counts as unchanged; null against a value counts as changed.
			// While the list is empty, false is always returned.
			if ((oldValue == null && newValue == null) || (oldValue != null && oldValue.equals(newValue))) {
				needReexport = false;
				continue;
			} else {
				needReexport = true;
				break;
			}
		}
		return needReexport;
	}
}
