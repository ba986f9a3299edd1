/*
 * A small replacement for the ITOM framework's ITOMObjectInputStream, which can't be had here.
 * Besides strings and primitives it deserializes only the one class named by setClassName.
 */
package com.adventnet.me.itom.framework;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that refuses every class but the one it is told.
 */
public class ITOMObjectInputStream extends ObjectInputStream
{
	private String className = null;

	/**
	 * Reads objects from the stream.
	 *
	 * @param in the stream
	 *
	 * @throws IOException when the stream header can't be read
	 */
	public ITOMObjectInputStream( InputStream in ) throws IOException
	{
		super( in );
	}

	/**
	 * Names the one class that may be deserialized.
	 *
	 * @param className the class name, as Class.getName gives it
	 */
	public void setClassName( String className )
	{
		this.className = className;
	}

	/**
	 * {@inheritDoc}
	 */
	protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException
	{
		if( !desc.getName().equals( className ) )
		{
			throw new InvalidClassException( desc.getName(), "class not allowed" );
		}
		return super.resolveClass( desc );
	}
}
