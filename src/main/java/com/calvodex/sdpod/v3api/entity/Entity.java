package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.listener.EntityListener;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An entity of the API as defined in src/main/resources/entities.json. An entity may extend another
 * (a module's approval level extends "approval_level"); it is then a descendant of it and takes
 * every definition key it does not give itself.
 */
public class Entity {

	private static Map<String, Entity> entities;

	private final String name;

	private final Entity superEntity;

	/** The definition, merged with the super entity's. */
	public final JSONObject definition = new JSONObject();

	private final LinkedHashMap<String, Field> fields = new LinkedHashMap<String, Field>();

	private final Field identifierField;

	private DefaultEntityHandler handler;

	private EntityListener listener;

	private Entity(String name, JSONObject own, Entity superEntity) {
		this.name = name;
		this.superEntity = superEntity;
		JSONObject fieldDefs = new JSONObject();
		JSONObject tables = new JSONObject();
		for (JSONObject def : superEntity != null ? List.of(superEntity.definition, own) : List.of(own)) {
			for (String key : def.keySet()) {
				definition.put(key, def.get(key));
			}
			for (String merged : List.of("fields", "tables")) {
				JSONObject defs = def.optJSONObject(merged);
				for (String key : defs != null ? defs.keySet() : List.<String>of()) {
					(merged.equals("fields") ? fieldDefs : tables).put(key, defs.get(key));
				}
			}
		}
		definition.put("fields", fieldDefs).put("tables", tables);
		for (String key : fieldDefs.keySet()) {
			fields.put(key, new Field(key, getTableName(), fieldDefs.getJSONObject(key)));
		}
		identifierField = new Field("id", getTableName(), new JSONObject().put("column", definition.optString("key")));
	}

	private static synchronized Map<String, Entity> all() {
		if (entities == null) {
			JSONObject file = new JSONObject(new JSONTokener(Entity.class.getResourceAsStream("/entities.json")));
			Map<String, Entity> loaded = new LinkedHashMap<String, Entity>();
			for (String name : file.keySet()) {
				load(name, file, loaded);
			}
			entities = loaded;
		}
		return entities;
	}

	private static Entity load(String name, JSONObject file, Map<String, Entity> loaded) {
		Entity entity = loaded.get(name);
		if (entity == null) {
			JSONObject own = file.getJSONObject(name);
			entity = new Entity(name, own, own.has("extends") ? load(own.getString("extends"), file, loaded) : null);
			loaded.put(name, entity);
		}
		return entity;
	}

	public static Entity getByName(String name) {
		return all().get(name);
	}

	/** The entity listed as plural under a record of parent (at top level when parent is null), or null. */
	public static Entity getByPlural(String plural, Entity parent) {
		for (Entity entity : all().values()) {
			Field parentField = entity.getParentField();
			if (entity.getPluralName().equals(plural) && (parent == null ? parentField == null
					: parentField != null && parent.name.equals(parentField.getRefEntityName()))) {
				return entity;
			}
		}
		return null;
	}

	public String getName() {
		return name;
	}

	public String getPluralName() {
		return definition.getString("plural");
	}

	/** The name of a record in input and output: that of the furthest ancestor with the same plural. */
	public String getResponseName() {
		return superEntity != null && superEntity.getPluralName().equals(getPluralName()) ? superEntity.getResponseName() : name;
	}

	public String getGroup() {
		return definition.optString("group", null);
	}

	public String getTableName() {
		return definition.optString("table", null);
	}

	public Map<String, Field> getFields() {
		return fields;
	}

	public Field getParentField() {
		return fields.get(definition.optString("parent"));
	}

	/** True when this entity extends other, directly or through others; false for other itself. */
	public boolean isDescendantOf(Entity other) {
		for (Entity ancestor = superEntity; ancestor != null; ancestor = ancestor.superEntity) {
			if (ancestor == other) {
				return true;
			}
		}
		return false;
	}

	public Field getIdentifierField() {
		return identifierField;
	}

	public synchronized DefaultEntityHandler getHandlerInstance() throws Exception {
		if (handler == null) {
			handler = (DefaultEntityHandler) Class.forName(definition.optString("handler", DefaultEntityHandler.class.getName()))
					.getConstructor(Entity.class).newInstance(this);
		}
		return handler;
	}

	/** The listener fired around the writes of this entity's records, or null. */
	public synchronized EntityListener getListener() throws Exception {
		if (listener == null && definition.has("listener")) {
			listener = (EntityListener) Class.forName(definition.getString("listener")).getConstructor().newInstance();
		}
		return listener;
	}

	public EntityBeanObject newBean() throws Exception {
		return (EntityBeanObject) Class.forName(definition.optString("bean", EntityBeanObject.class.getName())).getConstructor().newInstance();
	}
}
