/*
 * Reads TableMapping.xml into per-class column mappings. Each table element's class attribute
 * becomes the key, and its column elements become Columns. A Column later reads or writes one
 * protocol value according to its type attribute. parseXml must run before getMappingFromClass,
 * which otherwise returns null.
 */
package cn.melmera.alarmbox.util;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 表-类映射配置(TableMapping.xml)
 */
public class TableMappingCfg {

	/**
	 * Maps a class attribute to its mapping; a class with no table entry yields null.
	 */
	private Map<String, TableMapping> classMap = new HashMap<String, TableMapping>();

	/**
	 * 解析映射文件
	 * @param path 文件路径
	 * @throws Exception
	 */
	public void parseXml(String path) throws Exception {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path))
				.getDocumentElement();
		// Searches all descendants, so table elements at any depth under the root are picked up.
		NodeList tables = root.getElementsByTagName("table");
		for (int i = 0; i < tables.getLength(); i++) {
			Element table = (Element) tables.item(i);
			TableMapping mapping = new TableMapping();
			NodeList columns = table.getElementsByTagName("column");
			for (int j = 0; j < columns.getLength(); j++) {
				Element column = (Element) columns.item(j);
				mapping.add(new Column(column.getAttribute("name"), column.getAttribute("property"),
						column.getAttribute("type")));
			}
			// A second table with the same class attribute replaces the first.
			classMap.put(table.getAttribute("class"), mapping);
		}
	}

	public TableMapping getMappingFromClass(String className) {
		return classMap.get(className);
	}

	/**
	 * 一个类与一张表的映射
	 */
	public static class TableMapping {
		/**
		 * Kept in document order so callers iterating property-to-column see the columns as the
		 * XML lists them. A repeated property keeps its first position but takes the later column
		 * name.
		 */
		private Map<String, String> pcMap = new LinkedHashMap<String, String>();
		private Map<String, Column> columnMap = new HashMap<String, Column>();

		void add(Column column) {
			pcMap.put(column.property, column.name);
			// The upper-case key makes lookups case-insensitive. For example, "alarm_id" and
			// "ALARM_ID" reach the same Column.
			columnMap.put(column.name.toUpperCase(), column);
		}

		/**
		 * @return 属性名-列名
		 */
		public Map<String, String> getPCMap() {
			return pcMap;
		}

		/**
		 * @param columnName 列名，不区分大小写
		 */
		public Column getColumn(String columnName) {
			// A null name gives null instead of failing in toUpperCase.
			return columnName == null ? null : columnMap.get(columnName.toUpperCase());
		}
	}

	/**
	 * 列，按类型(int, long, string)读写协议数据
	 */
	public static class Column {
		private String name;
		private String property;
		private String type;

		Column(String name, String property, String type) {
			this.name = name;
			this.property = property;
			this.type = type;
		}

		public String getProperty() {
			return property;
		}

		public void write(Buffer buffer, Object value) throws IOException {
			// "int" and "long" are matched exactly. Any other type, including a differently cased
			// one, is handled as a string.
			if ("int".equals(type)) {
				// A null value is written as 0. A non-Number value throws ClassCastException.
				buffer.writeInt(value == null ? 0 : ((Number) value).intValue());
			} else if ("long".equals(type)) {
				buffer.writeLong(value == null ? 0 : ((Number) value).longValue());
			} else {
				// The value's toString is written, so a Date or a number in a string column goes
				// out as its text form.
				buffer.writeString(value == null ? null : value.toString());
			}
		}

		/**
		 * Must pick the same branch as write for the same type, or the buffer is read at the wrong
		 * offset.
		 */
		public Object read(Buffer buffer) throws IOException {
			if ("int".equals(type)) {
				return buffer.getInt();
			} else if ("long".equals(type)) {
				return buffer.getLong();
			}
			return buffer.getString();
		}
	}
}
