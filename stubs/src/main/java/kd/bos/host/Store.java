// Stand-in for the host (kd.bos): the ORM's store, an embedded H2 database. A table per entity
// (FID and F<field> columns) and per entry (FID, FENTRYID, FSEQ and F<field>); the host's SQL
// helpers run on the same database.
package kd.bos.host;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;

/**
 * Creates tables from the metadata when constructed, merging the columns of types that share an
 * alias so that the first definition of a column wins. It then loads and saves whole
 * DynamicObjects over JDBC, opening a connection for each call. load reads every row in FID order,
 * applies the QFilters in memory, and reads each entry's rows by FID in FSEQ order. save upserts
 * with MERGE keyed on the first column. For each entry present in the object's values, it deletes
 * the stored rows and rewrites them with FSEQ numbered from 1. Missing ids come from a counter
 * seeded with the clock times 1000. A null column reads back as "" for text, and as the field's
 * parse of "" otherwise.
 */
public class Store {
	private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis() * 1000);
	private final String url;

	Store(Meta meta, String url) {
		this.url = url;
		Map<String, Map<String, String>> tables = new LinkedHashMap<>();
		for (MainEntityType t : meta.entities()) {
			columns(tables, t, "FID " + (t.isTextPk() ? "VARCHAR" : "BIGINT") + " PRIMARY KEY");
			for (IDataEntityProperty p : t.getProperties()) {
				if (p instanceof EntryProp) {
					columns(tables, ((EntryProp) p).getItemType(), "FENTRYID BIGINT PRIMARY KEY, FID BIGINT, FSEQ INT");
				}
			}
		}
		try (Connection cn = connection(); Statement st = cn.createStatement()) {
			for (Map.Entry<String, Map<String, String>> t : tables.entrySet()) {
				st.execute("CREATE TABLE IF NOT EXISTS " + t.getKey() + " (" + String.join(", ", t.getValue().values()) + ")");
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void columns(Map<String, Map<String, String>> tables, DynamicObjectType t, String keys) {
		Map<String, String> cols = tables.computeIfAbsent(t.getAlias().toUpperCase(), k -> new LinkedHashMap<>());
		cols.putIfAbsent("", keys);
		for (IDataEntityProperty p : t.getProperties()) {
			if (!(p instanceof EntryProp)) {
				cols.putIfAbsent(col(p), col(p) + " " + sqlType(p));
			}
		}
	}

	private static String col(IDataEntityProperty p) {
		return "F" + p.getName().toUpperCase();
	}

	private static String sqlType(IDataEntityProperty p) {
		if (p instanceof BasedataProp) {
			String base = ((BasedataProp) p).getBaseEntityId();
			return !base.startsWith("@") && Host.meta().entity(base).isTextPk() ? "VARCHAR" : "BIGINT";
		}
		switch (((FieldProp) p).getKind()) {
		case "int":
			return "INT";
		case "long":
			return "BIGINT";
		case "decimal":
			return "DECIMAL(23,10)";
		case "bool":
			return "BOOLEAN";
		case "date":
			return "TIMESTAMP";
		default:
			return "VARCHAR";
		}
	}

	public Connection connection() throws SQLException {
		return DriverManager.getConnection(url, "sa", "");
	}

	public long newId() {
		return IDS.incrementAndGet();
	}

	public DynamicObject loadSingle(String entity, Object pk) {
		List<DynamicObject> rows = load(entity, new QFilter("id", "=", Host.toPk(pk)));
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The entity's rows that meet the filters, by FID. */
	public List<DynamicObject> load(String entity, QFilter... filters) {
		MainEntityType type = Host.meta().entity(entity);
		List<DynamicObject> rows = new ArrayList<>();
		try (Connection cn = connection()) {
			for (DynamicObject o : read(cn, type, "SELECT * FROM " + type.getAlias() + " ORDER BY FID", null)) {
				if (QFilter.test(o, filters)) {
					rows.add(o);
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return rows;
	}

	private List<DynamicObject> read(Connection cn, DynamicObjectType type, String sql, Object parentId) throws SQLException {
		List<DynamicObject> rows = new ArrayList<>();
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			if (parentId != null) {
				ps.setObject(1, parentId);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					DynamicObject o = new DynamicObject(type);
					o.set("id", rs.getObject(parentId == null ? "FID" : "FENTRYID"));
					if (parentId != null) {
						o.getValues().put("seq", rs.getInt("FSEQ"));
					}
					for (IDataEntityProperty p : type.getProperties()) {
						if (p instanceof EntryProp) {
							DynamicObjectType item = ((EntryProp) p).getItemType();
							o.getDynamicObjectCollection(p.getName()).addAll(read(cn, item, "SELECT * FROM " + item.getAlias() + " WHERE FID = ? ORDER BY FSEQ", o.getPkValue()));
						} else {
							Object v = rs.getObject(col(p));
							o.getValues().put(p.getName(), value(p, v));
						}
					}
					rows.add(o);
				}
			}
		}
		return rows;
	}

	private static Object value(IDataEntityProperty p, Object v) {
		if (p instanceof BasedataProp) {
			return Host.toPk(v);
		}
		if (v == null) {
			return "text".equals(((FieldProp) p).getKind()) ? "" : ((FieldProp) p).parse("");
		}
		switch (((FieldProp) p).getKind()) {
		case "int":
			return ((Number) v).intValue();
		case "long":
			return ((Number) v).longValue();
		case "decimal":
			return (BigDecimal) v;
		case "date":
			return new Date(((Timestamp) v).getTime());
		default:
			return v;
		}
	}

	/** Inserts or updates the records, entries included; a record without a pk gets one. A record loaded with selected properties writes those alone. */
	public void save(DynamicObject... objs) {
		try (Connection cn = connection()) {
			for (DynamicObject o : objs) {
				if (Host.toPk(o.getPkValue()) == null) {
					o.set("id", newId());
				}
				write(cn, o, null, 0);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	private void write(Connection cn, DynamicObject o, Object parentId, int seq) throws SQLException {
		DynamicObjectType type = o.getDataEntityType();
		List<String> cols = new ArrayList<>();
		List<Object> vals = new ArrayList<>();
		cols.add(parentId == null ? "FID" : "FENTRYID");
		vals.add(o.getPkValue());
		if (parentId != null) {
			cols.add("FID");
			vals.add(parentId);
			cols.add("FSEQ");
			vals.add(seq);
		}
		for (IDataEntityProperty p : type.getProperties()) {
			if (!(p instanceof EntryProp) && o.getValues().containsKey(p.getName())) {
				cols.add(col(p));
				Object v = o.getRaw(p.getName());
				vals.add(v instanceof Boolean || v instanceof Number || v instanceof Date || v == null ? v : v.toString());
			}
		}
		String sql = "MERGE INTO " + type.getAlias() + " (" + String.join(", ", cols) + ") KEY(" + cols.get(0) + ") VALUES (" + "?, ".repeat(cols.size() - 1) + "?)";
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			for (int i = 0; i < vals.size(); i++) {
				ps.setObject(i + 1, vals.get(i) instanceof Date ? new Timestamp(((Date) vals.get(i)).getTime()) : vals.get(i));
			}
			ps.executeUpdate();
		}
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp && o.getValues().containsKey(p.getName())) {
				DynamicObjectType item = ((EntryProp) p).getItemType();
				execute(cn, "DELETE FROM " + item.getAlias() + " WHERE FID = ?", o.getPkValue());
				DynamicObjectCollection rows = o.getDynamicObjectCollection(p.getName());
				for (int i = 0; i < rows.size(); i++) {
					if (Host.toPk(rows.get(i).getPkValue()) == null) {
						rows.get(i).set("id", newId());
					}
					write(cn, rows.get(i), o.getPkValue(), i + 1);
				}
			}
		}
	}

	/** Deletes the entity's records with these pks, entries included. */
	public int delete(String entity, Collection<?> pks) {
		MainEntityType type = Host.meta().entity(entity);
		int n = 0;
		try (Connection cn = connection()) {
			for (Object pk : pks) {
				n += execute(cn, "DELETE FROM " + type.getAlias() + " WHERE FID = ?", Host.toPk(pk));
				for (IDataEntityProperty p : type.getProperties()) {
					if (p instanceof EntryProp) {
						execute(cn, "DELETE FROM " + ((EntryProp) p).getItemType().getAlias() + " WHERE FID = ?", Host.toPk(pk));
					}
				}
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		return n;
	}

	private static int execute(Connection cn, String sql, Object param) throws SQLException {
		try (PreparedStatement ps = cn.prepareStatement(sql)) {
			ps.setObject(1, param);
			return ps.executeUpdate();
		}
	}
}
