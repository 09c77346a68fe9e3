package com.belbeno.net.starttls;

import com.google.common.base.Strings;
import com.belbeno.net.starttls.helper.NoOpSTARTTLSHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.reflections.Reflections;

/**
 * Enum singleton; the helper map is built lazily by the first lookup that names a protocol.
 */
public enum STARTTLSHelperFactory
{
	INSTANCE;

	/**
	 * The same instance is returned every time. CipherSuiteEnumerator substitutes it when given a
	 * null helper.
	 */
	public ISTARTTLSHelper noOpHelper()
	{
		return m_nullHelper;
	}

	/**
	 * Return a STARTTLS helper that implements STARTTLS upgrade support for the specified protocol
	 * (if one exists) or a no-op STARTTLS helper if no protocol name is given.
	 *
	 * @param protocolName The name of the protocol that is being STARTTLS upgraded
	 * @return A helper class used to perform the upgrading, otherwise null if no helper exists
	 */
	public ISTARTTLSHelper helperForProtocol(final String protocolName)
	{
		// A null or empty name returns the no-op helper without building the helper map.
		if (Strings.isNullOrEmpty(protocolName))
			return noOpHelper();

		// Checking before calling the synchronized initializer means later lookups skip the lock.
		if (m_helperMap == null)
			initializeHelperMap();

		// Keys are stored lower-cased, so "SMTP" and "smtp" find the same helper. An unknown name
		// returns null, not the no-op helper.
		return m_helperMap.get(protocolName.toLowerCase());
	}

	/**
	 * Initialize the helper map once. This will be invoked at most once, the first time that a
	 * protocol helper is required. All subsequent protocol helper methods will use the results found
	 * in this method.
	 */
	private synchronized void initializeHelperMap()
	{
		// Make sure nobody else beat us to the punch
		if (m_helperMap != null)
			return;

		// The map is filled before it is published, so a lookup that skips the lock never sees it
		// half-built. If a helper fails to instantiate, it stays null and the next lookup retries.
		final Map<String, ISTARTTLSHelper> helperMap = new HashMap<>();

		try {
			// Scans this package prefix, which includes the helper subpackage.
			Reflections reflections = new Reflections("com.belbeno.net.starttls");
			final Set<Class<?>> helperClasses = reflections.getTypesAnnotatedWith(STARTTLS.class);

			// If two classes share a protocol name (ignoring case), whichever the set yields last
			// replaces the earlier one.
			for (Class<?> helperClass : helperClasses) {
				final STARTTLS annotationData = helperClass.getAnnotation(STARTTLS.class);
				// Each annotated class needs an accessible no-argument constructor. Otherwise the
				// exception is rethrown below.
				final Object o = helperClass.newInstance();

				// Annotated classes that do not implement ISTARTTLSHelper are skipped without
				// error.
				if (o instanceof ISTARTTLSHelper) {
					helperMap.put(annotationData.protocolName().toLowerCase(), (ISTARTTLSHelper)o);
				}
			}
			m_helperMap = helperMap;
		} catch (IllegalAccessException | InstantiationException ex) {
			// Something has gone horribly wrong. Convert this into a runtime exception
			throw new IllegalArgumentException("Unable to create STARTTLS helper", ex);
		}
	}

	private volatile Map<String, ISTARTTLSHelper> m_helperMap = null;

	private ISTARTTLSHelper m_nullHelper = new NoOpSTARTTLSHelper();
}
