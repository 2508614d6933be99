/*
 * Loads an XML mapping file into tableMap, keyed by each mapping element's name attribute. A
 * mapping with a destTable attribute becomes an INSERT ... SELECT statement string, assembled
 * field by field through findSrc. A mapping without it becomes a map from destField to srcField.
 * getMappingInsertSql and getMappingTable read back whichever form was stored, and return null for
 * the other form, for an unknown name, or before load has run.
 */
package cn.melmera.alarmbox.util;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.xml.XmlParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;

public class MappingMgr {
	private static final Logger LOGGER	= LoggerFactory.getLogger(MappingMgr.class);
	
	private final String	mapping			=	"mapping";
	private final String	name			=	"name";
	private final String	destTable		=	"destTable";
	private final String	srcTable		=	"srcTable";
	private final String	fieldname		=	"field";
	private final String	destFieldname	=	"destField";
	private final String	srcFieldname	=	"srcField";
	private final String	destTypename	=	"destType";
	private final String	srcTypename		=	"srcType";
	private final String	defaultValue	=   "default";
	private final String	isNull			=   "isNull";
	private final String	maxlength		=   "maxlength";
	public  Map<String,Object> tableMap	=	null;
	
	/**
	 * 加载配置文件
	 * @param filename
	 */
	@SuppressWarnings("unchecked")
	public void load(String filename){
		InputStream in = null;
		// Each load replaces the whole map, so mappings from an earlier file are dropped. If
		// parsing fails, the map stays empty or partly filled and the error is only logged.
		tableMap	=	new HashMap<String, Object>();
		try {
			in = new FileInputStream(filename);
			XmlParser parser	=	new XmlParser();
			InputSource source	=	new InputSource(in);
			XmlParser.Node config	=	parser.parse(source);
			
			int size	=	config.size();
			for(int i=0; i<size; i++){
				Object o	=	config.get(i);
				if(o instanceof XmlParser.Node){
					XmlParser.Node node	=	(XmlParser.Node)o;
					String tag	=	node.getTag();
					String attr	=	node.getAttribute(this.name);
					
					if(tag.equals(this.mapping)){
						// For a duplicate name, only the first mapping is kept.
						if(!tableMap.containsKey(attr)){
							String insert	=	node.getAttribute(this.destTable);
							if(insert!=null){//insert into ...select from 外表关联
								insertTable(node,attr);
							}else{//表字段映射entity
								getEntryCol(node,attr);
							}
						}
					}
				}
			}
			in.close();
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
	}
	
	private  void getEntryCol(XmlParser.Node node, String attr ){
		Map<String,String> map	=  new HashMap<String, String>();
		int length	=	node.size();
		for(int j=0; j<length; j++){
			Object nodeObj	=	node.get(j);
			if(nodeObj instanceof XmlParser.Node){
				XmlParser.Node field	=	(XmlParser.Node)nodeObj;
				String childTag	=	field.getTag();
				if(childTag.equals(this.fieldname)){
					map.put(field.getAttribute(destFieldname), field.getAttribute(srcFieldname));
				}
			}
		}
		tableMap.put(attr, map);
		
	}
	/**
	 * insert into ...select from ..外表关联表达式
	 * @param node
	 * @param attr
	 */
	private void insertTable(XmlParser.Node node, String attr) {
		StringBuffer dest	=	new StringBuffer("insert into ");
		StringBuffer src	=	new StringBuffer();
		dest.append(node.getAttribute(this.destTable)+" (");
				
		int length	=	node.size();
		for(int j=0; j<length; j++){
			Object nodeObj	=	node.get(j);
			if(nodeObj instanceof XmlParser.Node){
				XmlParser.Node field	=	(XmlParser.Node)nodeObj;
				String childTag	=	field.getTag();
				
				if(childTag.equals(this.fieldname)){
					String destField	=	field.getAttribute(destFieldname);
					// dest ends with " (" only before the first field, so commas go between fields
					// and never in front of the first one. A mapping with destTable T, srcTable S
					// and fields a from x and b from y gives "insert into T (a,b) select x,y from
					// S".
					if(!dest.toString().endsWith(" (")){
						dest.append(",");
						src.append(",");
					}
					dest.append(destField);
					findSrc(src,field);
				}
			}
		}
		dest.append(") ");
		dest.append("select ").append(src).append(" from "+node.getAttribute(this.srcTable));
		tableMap.put(attr, dest.toString());
	}
	
	/**
     * 获取映射对应的insert语句
     * @param mapping
     * @return
     */
    public String getMappingInsertSql(String mapping) {
		String sql = null;
		if(tableMap!=null) {
			Object o = tableMap.get(mapping);
			if (o instanceof String) {
				sql = o.toString();
			}
		}
		return sql;
	}
    
    /**
     * 获取表字段属性名对应关系
     * @param mapping
     * @return
     */
    @SuppressWarnings("unchecked")
	public Map<String,String> getMappingTable(String mapping) {
		Map map = null;
		if(tableMap!=null) {
			Object o = tableMap.get(mapping);
			if (o instanceof Map) {
				map = (Map)o;
			}
		}
		return map;
	}
    
    
	/**
	 * 找到源字段名称
	 * @param src
	 * @param field
	 */
	private void findSrc(StringBuffer src,XmlParser.Node field){
		String srcField	=	 field.getAttribute(srcFieldname);
		boolean isfix =false;
		//转换为系统变量值
		if(srcField!=null&&srcField.trim().startsWith("${")&&srcField.trim().endsWith("}")){
			isfix =true;
			srcField  = System.getProperty(srcField.trim().substring(2,srcField.trim().length()-1));
		}
		String destType	=	field.getAttribute(destTypename);
		String srcType	=	field.getAttribute(srcTypename);
		String defaultVal	=	field.getAttribute(defaultValue);
		String nullAble	=   field.getAttribute(isNull);
		String max		=   field.getAttribute(maxlength);
		//如果源字段取值为某个类型的固定值，则转换固定值为对应的sql类型值
		if(isfix&&srcField!=null&&srcType!=null&&!srcType.trim().isEmpty()){
			if(srcType.trim().toLowerCase().contains("char")){
				srcField ="'"+srcField+"'";
			}
			if(srcType.trim().toLowerCase().contains("date")){
				srcField ="to_date('"+srcField+"','yyyy-mm-dd hh24:mi:ss')";
			}
		}
		//默认值优先
		if("1".equals(nullAble)&&defaultVal!=null&&defaultVal.trim().length()>=1){
			srcField =defaultVal;
		}
		//源字段类型id转换为目标类型id进行转换
		if(destType!=null&&srcType!=null&&srcField!=null&&!destType.equals(srcType)){
			String destDate	=   (destType.trim().toLowerCase().indexOf("date")!=-1)?",'yyyy-mm-dd hh24:mi:ss'":"";
			String srcDate	=   (srcType.trim().toLowerCase().indexOf("date")!=-1)?",'yyyy-mm-dd hh24:mi:ss'":"";
			if(destType.trim().toLowerCase().equals("number")){
				srcField	= "to_number("+srcField+")";
			}
			if(destType.trim().toLowerCase().indexOf("char")!=-1){
				srcField	= "to_char("+srcField+srcDate+")";
			}
			if(destType.trim().toLowerCase().indexOf("date")!=-1&&!srcField.toLowerCase().contains("sysdate")){//目标字段为日期，且源字段取sysdate，不做to_date转换
				srcField	= "to_date("+srcField+destDate+")";
			}
		}
		// maxlength wraps the final expression, so with max 10 the example above becomes
		// substr(to_number('abc'),0,10).
		if(max!=null&&max.trim().length()>=1){
			srcField	="substr("+srcField+",0,"+max+")";
		}
		src.append(srcField);
	}
	
	/**
	 * Loads a relative config path and looks up one mapping; the result is discarded.
	 */
	public static  void main(String[] args) throws Exception{
		MappingMgr mp	=	new MappingMgr();
		mp.load("./config/FieldMapping.xml");
		mp.getMappingTable("mod_alarm_strategyrlt");
	}
	
}
