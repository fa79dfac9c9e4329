/*
 * Abstracts the storage of one stream. Init binds it to a base path and a stream container. It can
 * then check, create, delete or move the whole store, list and create containers, and query, size
 * or resolve artifacts by a path below the base.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Storage of a DVR stream: a base folder holding containers (chunk groups) of artifacts (chunks, manifests).
 * Paths below the base are joined with {@link #separator}.
 */
public interface IDvrFileSystem
{
	/**
	 * DvrManifestReader joins a container and an artifact name with it: container "g1" and
	 * "g1.manifest" give "g1/g1.manifest".
	 */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);

	public String getStreamContainer();

	public boolean doesFileSystemExist();

	public boolean createFileSystem();

	public boolean deleteFileSystem();

	public boolean moveFileSystem(String streamTo);

	public boolean doesStreamContainerExist(String streamContainer);

	public String[] listContainers();

	public String[] listContainerArtifacts(String container);

	public boolean createContainer(String name);

	public boolean rename(String containerFrom, String containerTo);

	public boolean delete(String path);

	public boolean delete(String container, String path);

	public boolean exists(String path);

	public boolean exists(String container, String path);

	public long getSize(String path);

	public String getAbsolutePath(String path);

	public String getBasePath();
}
