/*
 * Stands in for Android's default HTTPS hostname verifier (HttpsURLConnection.getDefaultHostnameVerifier()),
 * which checks the name against the server certificate; the JVM's default answers false to every name. An IP
 * address must equal an IP entry of the subject alternative names, a host name a DNS entry (a leading "*."
 * matches one label).
 */
package host;

import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class AndroidHostnameVerifier implements HostnameVerifier
{
	@Override
	public boolean verify(String host, SSLSession session)
	{
		try
		{
			X509Certificate cert = (X509Certificate) session.getPeerCertificates()[0];
			boolean ip = host.matches("[0-9.]+|.*:.*");
			if (cert.getSubjectAlternativeNames() != null)
				for (List<?> name : cert.getSubjectAlternativeNames())
				{
					String value = String.valueOf(name.get(1)).toLowerCase();
					if ((Integer) name.get(0) == (ip ? 7 : 2) && (value.equals(host.toLowerCase())
						|| value.startsWith("*.") && host.toLowerCase().endsWith(value.substring(1))
							&& host.indexOf('.') == host.length() - value.length() + 1))
						return true;
				}
		}
		catch (Exception e)
		{
			return false;
		}
		return false;
	}
}
