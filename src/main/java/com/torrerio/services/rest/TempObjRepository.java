package com.torrerio.services.rest;

import com.torrerio.services.repository.RepositoryProvider;
import com.torrerio.services.rest.repository.EhcacheRepoProvider;
import com.torrerio.services.rest.repository.EhcacheRepoSetting;
import com.torrerio.services.rest.repository.RepositoryProviderFactory;
import com.torrerio.services.rest.util.RestConstants;
import com.torrerio.services.util.ResourceManager;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;

/**
 * Process-wide store of temporary objects: parameters and results of algorithm runs (group = algorithm name,
 * id = result id) and the parts of split requests. Hold times are given in minutes.
 */
public class TempObjRepository {

    private static final ResourceManager resourceManager = new ResourceManager("resource/rest");

    private static TempObjRepository instance;

    private RepositoryProvider provider;

    private TempObjRepository(RepositoryProvider provider) {
        this.provider = provider;
    }

    /**
     * Returns the repository of the process, created on first use over an Ehcache provider.
     */
    public static synchronized TempObjRepository getInstance() {
        if (instance == null) {
            RepositoryProvider provider = new RepositoryProviderFactory().newInstance(EhcacheRepoProvider.class);
            if (provider == null || !provider.init(EhcacheRepoSetting.defaultSetting())) {
                throw new IllegalStateException(resourceManager.getMessage("TempObjRepository.init.failed"));
            }
            instance = new TempObjRepository(provider);
        }
        return instance;
    }

    /**
     * Whether an object is stored under (group, id) and has not expired.
     */
    public boolean contain(String group, String id) {
        return provider.get(group, id) != null;
    }

    /**
     * Returns the object stored under (group, id), the stored instance itself, or null.
     */
    public Object get(String group, String id) {
        return provider.get(group, id);
    }

    /**
     * Stores an object under (group, id) for holdTime minutes.
     */
    public void save(String group, String id, Object obj, double holdTime) {
        provider.save(group, id, obj, toSeconds(holdTime));
    }

    /**
     * Replaces what is stored under (group, id), keeping its hold time. For an algorithm run only the result is
     * replaced.
     *
     * @return false if nothing is stored there
     */
    public boolean update(String group, String id, Object obj) {
        Object stored = provider.get(group, id);
        if (stored == null) {
            return false;
        }
        Object entity = obj;
        if (stored instanceof ParamResultEntity) {
            entity = newEntity(((ParamResultEntity) stored).arithParamObj, obj);
        }
        return provider.update(group, id, entity);
    }

    public boolean remove(String group, String id) {
        return provider.remove(group, id);
    }

    /**
     * Ids of all objects stored in the group.
     */
    public Collection<String> getAllStatusKeys(String group) {
        return provider.getAllStatusKeys(group);
    }

    /**
     * Map id -> stored object for the group.
     */
    public Map<String, Object> getAllStatusObject(String group) {
        return provider.getAllStatusObject(group);
    }

    /**
     * Stores the parameters and the result of an algorithm run under a new id.
     *
     * @return the new id
     */
    public String saveParamResultEntity(String arithName, Object arithParam, Object arithResult, double holdTime) {
        String id = newID(arithName);
        provider.save(arithName, id, newEntity(arithParam, arithResult), toSeconds(holdTime));
        return id;
    }

    /**
     * Reserves an id for an asynchronous run of the algorithm; until the run is saved with
     * {@link #saveSynchronizedItem(String, Object, Object, double, String)} the id holds neither parameters nor
     * result.
     */
    public String getAsynchronizedID(String arithName) {
        String id = newID(arithName);
        provider.save(arithName, id, newEntity(null, null), toSeconds(RestConstants.DEFAULT_HOLDTIME));
        return id;
    }

    /**
     * Stores the parameters and the result (or the failure) of an asynchronous run under the id reserved for it.
     *
     * @return false if the id is no longer reserved or saving failed
     */
    public boolean saveSynchronizedItem(String arithName, Object arithParam, Object arithResult, double holdTime,
            String id) {
        if (!contain(arithName, id)) {
            return false;
        }
        return provider.save(arithName, id, newEntity(arithParam, arithResult), toSeconds(holdTime));
    }

    /**
     * Stored parameters of the algorithm run, or null.
     */
    public Object getArithParam(String arithName, String id) {
        Object stored = provider.get(arithName, id);
        return stored instanceof ParamResultEntity ? ((ParamResultEntity) stored).arithParamObj : null;
    }

    /**
     * Stored result of the algorithm run, or null.
     */
    public Object getArithResult(String arithName, String id) {
        Object stored = provider.get(arithName, id);
        return stored instanceof ParamResultEntity ? ((ParamResultEntity) stored).arithResultObj : null;
    }

    private String newID(String group) {
        String id = UUID.randomUUID().toString().replace("-", "");
        while (provider.contain(group, id)) {
            id = UUID.randomUUID().toString().replace("-", "");
        }
        return id;
    }

    private static ParamResultEntity newEntity(Object arithParam, Object arithResult) {
        ParamResultEntity entity = new ParamResultEntity();
        entity.arithParamObj = arithParam;
        entity.arithResultObj = arithResult;
        return entity;
    }

    /**
     * Minutes to whole seconds, at least one second (a time to live of 0 means forever for the providers).
     */
    private static int toSeconds(double minutes) {
        return (int) Math.max(1, Math.round(minutes * 60));
    }
}
