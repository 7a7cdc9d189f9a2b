package ct.simulation.sil.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides following information about a NativeSIL model:
 * <ul>
 * <li> Definition of Scopes</li>
 * <li> List of extra objects (Object-Files and Libraries).</li>
 * <li> Additional defines for the compilation.</li>
 * </ul>
 * <p> This information is necessary to create a {@link NativeSILSimulationExecutor} for a NativeSIL Model.</p>
 *
 */
public class NativeSILModelInfoProvider {

	private List<NativeSILScope> scopes;
	private List<File> objectFiles;
	private List<File> libraries;
	private Map<String, String> additionalDefines;

	public NativeSILModelInfoProvider(List<NativeSILScope> scopes, List<File> objectFiles, List<File> libraries, Map<String, String> additionalDefines) {
		// Null arguments become empty mutable collections, so the getters never return null.
		// Non-null arguments are kept by reference, so later changes by the caller are visible
		// here.
		this.scopes = handleNullList(scopes);
		this.objectFiles = handleNullList(objectFiles);
		this.libraries = handleNullList(libraries);
		this.additionalDefines = handleNullMap(additionalDefines);
	}
	
	private<T> List<T> handleNullList(List<T> list){
		if(list == null) {
			return new ArrayList<>();
		}
		return list;
	}
	
	private<S,T> Map<S,T> handleNullMap(Map<S,T> map){
		if(map == null) {
			return new HashMap<>();
		}
		return map;
	}

	public List<NativeSILScope> getScopes() {
		return scopes;
	}

	/**
	 * Returns the stored list itself; changes through it affect this provider.
	 */
	public List<File> getObjectFiles() {
		return objectFiles;
	}

	public List<File> getLibraries() {
		return libraries;
	}
	
	public Map<String, String> getAdditionalDefines() {
		// A new read-only view on each call. Changes made through the map passed to the
		// constructor still show through it.
		return Collections.unmodifiableMap(additionalDefines);
	}

}
