/*
 * Names where a chunk is stored as a container plus an artifact, together with its size. The
 * fields are public and can be reassigned. toString joins them as container/artifact (size), for
 * example g1/c5 (2048).
 */
package com.lanteza.wms.dvr;

/**
 * Where a stored chunk lives in a DVR file system: its container (chunk group), its artifact name and size.
 */
public class DvrChunkArtifact
{
	public String container;
	public String artifact;
	public int size;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	public String getContainer()
	{
		return container;
	}

	public String getArtifact()
	{
		return artifact;
	}

	public int getSize()
	{
		return size;
	}

	@Override
	public String toString()
	{
		return container + "/" + artifact + " (" + size + ")";
	}
}
