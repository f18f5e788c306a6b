package de.drariren.gcf.csl.pruefvermerk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

import org.apache.xmlgraphics.io.Resource;
import org.apache.xmlgraphics.io.ResourceResolver;

public class JARResourceResolver implements ResourceResolver
{
	@Override
	public Resource getResource(URI uri) throws IOException
	{
		var path = uri.getPath();
		// ClassLoader paths take no leading slash. A bare "/" is left as it is.
		if (path.startsWith("/") && path.length() > 1)
		{
			path = path.substring(1);
		}

		var resourceStream = getResourceAsStream(path);
		// A missing resource is raised as an IOException so that FOP reports which URI failed.
		if (resourceStream == null)
		{
			throw new IOException("cannot load Apache FOP resource '" + uri.toString() + "'!");
		}

		return new Resource(resourceStream);
	}


	@Override
	public OutputStream getOutputStream(URI uri) throws IOException
	{
		// Resources are read-only, so FOP can never write output through this resolver.
		throw new IOException("cannot write a resource for '" + uri.toString() + "'!");
	}


	public static InputStream getResourceAsStream(String resourcePath)
	{
		// Try to load resource from jar
		InputStream resourceStream = null;
		// The context class loader is tried first. The loader of this class is the fallback, and
		// null is returned if both fail.
		ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		if (classLoader != null)
		{
			resourceStream = classLoader.getResourceAsStream(resourcePath);
		}
		if (resourceStream == null)
		{
			resourceStream = JARResourceResolver.class.getClassLoader().getResourceAsStream(resourcePath);
		}
		return resourceStream;
	}

}
