/*
 * Contract for loading a resource of type T from a path.
 */
package ca.fentatec.jdryad.resource;

public interface ResourceFactory<T> {
	public T loadResource(String path);
	public T loadResource(T resource, String path);
}
