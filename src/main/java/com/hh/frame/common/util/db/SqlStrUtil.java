/*
 * Static helpers for SQL script text: they split script files or strings into statements at lone
 * "/" lines, quote and unquote identifiers per database type, escape literal values, collect
 * prefixed variable names, and strip leading or trailing comments and terminators. Trailing
 * comments are found by running SqlFmtParser and checking whether its last token is a CommentCode.
 * trim chains these steps, removing slashes, then semicolons and comments in turn, and then adds
 * one ";" back for Oracle PL/SQL blocks chosen by oraNeedFix.
 */
package com.hh.frame.common.util.db;

import com.hh.frame.common.base.DBTypeEnum;
import com.hh.frame.common.util.ListUtil;
import com.hh.frame.dbobj2.kword.KWorkType;
import com.hh.frame.dbobj2.kword.KeyWordUtil;
import com.hh.frame.parser.sql_fmt2.base.AbsSqlCode;
import com.hh.frame.parser.sql_fmt2.code.value.CommentCode;
import com.hh.frame.parser.sql_fmt2.gen.SqlFmtParser;
import com.hh.frame.test.TestUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

public class SqlStrUtil {

	/**
	 * Reads the file as UTF-8. A header line such as "----------EMP----------" sets the current
	 * name to "EMP", and each later "/" line stores the buffered text under that name, one
	 * single-entry map per statement.
	 */
	public static List<Map<String,String>> file2SqlListMap(File sqlFile,List<String> includeList,List<String> excludeList,boolean isRemoveLastSem) throws Exception {
		if(sqlFile==null || !sqlFile.exists()) return new ArrayList<>();
		List<String> sqlLines = FileUtils.readLines(sqlFile, "UTF-8");
		ArrayList<Map<String,String>> res = new ArrayList<>();
		StringBuffer sb = new StringBuffer();
		String curObjName = null;
		for(String line : sqlLines) {
			// 非对象名行
			if(!line.startsWith("----------") || line.startsWith("-----------") || !line.endsWith("----------") || line.endsWith("-----------")) {
				if(line.equals("/")) {
					if(StringUtils.isNoneBlank(curObjName)) {
						String sql = sb.toString().trim();
						Map<String,String> obj = new HashMap<>();
						while(sql.endsWith(";") && isRemoveLastSem) {
							sql = StringUtils.removeEnd(sql, ";");
						}
						obj.put(curObjName, sql);
						res.add(obj);
					}
					// The buffer is cleared on every "/", even when the name is null, so text of a
					// skipped object never runs into the next statement.
					sb.setLength(0);
				}else {
					sb.append(line+"\n");
				}
				continue;
			}
			try {
				// A line of exactly ten dashes passes the header test but gives substring(10, 0),
				// which throws; the line is then rethrown as the exception message.
				curObjName = line.substring(10, line.length()-10);
			}catch(Exception e) {
				throw new Exception(line,e);
			}
			// A null name makes the next "/" drop its statement, because isNoneBlank fails; the
			// include list keeps only names it contains, and the exclude list removes names.
			if(includeList!=null && includeList.size()!=0 && !ListUtil.isContains(curObjName, includeList, true)) {
				curObjName =null;
			}
			if(excludeList!=null && excludeList.size()!=0 && ListUtil.isContains(curObjName, excludeList, true)) {
				curObjName =null;
			}
		}
		// Text after the last "/" is stored untrimmed and with its semicolons, under whatever name
		// is current, which may be null.
		if(sb.length()!=0) {
			Map<String,String> obj = new HashMap<>();
			obj.put(curObjName,sb.toString());
			sb.setLength(0);
			res.add(obj);
			
		}
		return res;
	}
	public static List<String> file2SqlList(File sqlFile,boolean isRemoveLastSem) throws IOException{
		if(sqlFile==null || !sqlFile.exists()) return new ArrayList<>();
		List<String> sqlLines = FileUtils.readLines(sqlFile,"UTF-8");
		List<String> res = new ArrayList<>();
		StringBuffer sb = new StringBuffer();
		for(String line : sqlLines) {
			//oracle 使用  "/"
			if(line.trim().equals("/")) {
				if(StringUtils.isNoneBlank(sb.toString())) {
					String sql = sb.toString().trim();
					// Trimming between removals strips repeated terminators, e.g. "select 1; ;"
					// becomes "select 1".
					while(isRemoveLastSem && sql.endsWith(";")) {
						sql = StringUtils.removeEnd(sql, ";").trim();
					}
					res.add(sql);
					sb.setLength(0);
				}
			}else {
				sb.append(line+"\n");
			}
		}
		if(StringUtils.isNoneBlank(sb.toString())) {
			String sql = sb.toString().trim();
			while(isRemoveLastSem && sql.endsWith(";")) {
				sql = StringUtils.removeEnd(sql, ";").trim();
			}
			res.add(sql);
			sb.setLength(0);
		}
		return res;
	}
	public static List<String> file2SqlList(File sqlFile) throws IOException{
		return file2SqlList(sqlFile, false);
	}
	public static List<String> sqlStr2List(String sqlStr) {
		if(StringUtils.isBlank(sqlStr))
			return new ArrayList<>();
		// Splits at a "/" alone on its line, with newlines before and after it, e.g. "a\n/\nb"
		// gives ["a","b"]; a final "/" with no newline after it stays in the last piece.
		String[] lines = sqlStr.split("(\\n)+/(\\r)?(\\n)+");
		List<String> resList = new ArrayList<String>();
		for(String line : lines) {
			line = line.trim();
			if(!StringUtils.isBlank(line)) {
				resList.add(line.trim());
			}
		}
		return resList;
	}

	public static boolean isQuoted(String objName) {
		if(StringUtils.isBlank(objName)) return false;
		// Both ends must carry the same mark, either double quotes or backticks.
		if((objName.trim().startsWith("\"") && objName.trim().endsWith("\"")) 
				|| (objName.trim().startsWith("`") && objName.trim().endsWith("`"))) {
			return true;
		}
		return false;
	}

	public static String removeQuote(String objName) {
		if(!isQuoted(objName)) return objName;
		if(StringUtils.isBlank(objName)) return "";
		return objName.trim().substring(1,objName.trim().length()-1);
	}

	public static String removeSemi(String sql) {
		return removeEnd(sql, ';');
	}
	/**
	 * Trims, then removes every trailing c, trimming between, so "x ; ;" with ';' gives "x".
	 */
	public static String removeEnd(String sql,char c) {
		sql =sql.trim();
		while(sql.endsWith(c+"")) {
			sql = sql.substring(0,sql.length()-1).trim();
		}
		return sql;
	}
	/**
	 * Quoted parts are kept as written and all others are uppercased, e.g. scott."Emp" becomes
	 * SCOTT."Emp"; StringUtils.split drops empty parts, so "a..b" gives "A.B".
	 */
	public static String removeQuote4Ora(String quotedName) {
		quotedName = quotedName.trim();
		String[] names = StringUtils.split(quotedName,'.');
		String s= "";
		for(int i=0;i<names.length;i++) {
			if(i>0) {
				s+=".";
			}
			if(isQuoted(names[i])) {
				s+=names[i];
			}else{
				s+=names[i].toUpperCase();
			}
		}
		return s;
	}
	public static String toProperDbObjName(String name,DBTypeEnum dbTypeEnum) {
		Set<String> kwList = KeyWordUtil.getKWords(KWorkType.RESERVE, dbTypeEnum);
		// The reserved-word lookup uses the lowercased name, so if the set holds "order", "Order"
		// becomes `Order` on mysql and "ORDER" on oracle.
		if(kwList!=null && kwList.size()!=0 && kwList.contains(name.toLowerCase())) {
			switch(dbTypeEnum) {
			case sqlserver: return "\""+name+"\"";
			case mysql:  return "`"+name+"`";
			case oracle:
			case cirrodata:
			case dm:
			case db2:
			case oscar:
			case kingbase:
				return "\""+name.toUpperCase()+"\"";
			case pgsql:
			case hhdb:
				return "\""+name.toLowerCase()+"\"";
			default:
				return "\""+name+"\"";
			}
		}
		if(isQuoted(name)) return name;
		// Plain names start with a letter followed by letters, digits, #, $ or _, e.g. emp_no.
		String regex="^[a-zA-Z]([#$_]*[a-zA-Z0-9])*[#$_]*$";
		if(name.matches(regex)) {
			switch(dbTypeEnum) {
			case sqlserver:
			case mysql: 
				return name;
			case oracle:
			case cirrodata:
			case dm:
			case db2:
			case oscar:
			case kingbase:
				return name.toUpperCase();
			case pgsql:
			case hhdb:
				// pgsql and hhdb quote even plain names and keep their case, so Emp stays
				// case-sensitive instead of being folded.
				return "\""+name.replaceAll("\"", "\"\"")+"\"";
			default:
				return name.toLowerCase();
			}
		}
		// Any other name, e.g. "my col", is always quoted, with the quote mark inside doubled.
		if(dbTypeEnum==DBTypeEnum.mysql) {
			return "`"+name.replaceAll("`", "``")+"`";
		}
		return "\""+name.replaceAll("\"", "\"\"")+"\"";
	}


	public static String dealDoubleQuote(DBTypeEnum type, String param) {
		if(type == DBTypeEnum.cirrodata) {
			// For cirrodata the value comes back as given, neither trimmed nor quoted.
			return param;
		}
		return dealQuote(type, param,true);
	}


	public static String dealSingleQuote(DBTypeEnum type, String param) {
		return dealQuote(type, param,false);
	}


	private static String dealQuote(DBTypeEnum dbType, String param, boolean isDouble) {
		String quote = isDouble?"\"":"'";
		// mysql and hive quote identifiers with backticks; single-quoted literals are the same for
		// every type.
		if(DBTypeEnum.mysql == dbType || dbType == DBTypeEnum.hive ) {
			quote = isDouble?"`":"'";
		}
		if(StringUtils.isBlank(param)){
			// A blank value gives an empty quoted pair, e.g. ''.
			return quote+quote;
		}
		param = param.trim();
		// Embedded quotes are doubled for every type, e.g. O'Brien becomes 'O''Brien'.
		return quote+param.replaceAll(quote, quote+quote)+quote;
	}

	/**
	 * 针对单引号等特殊字符转义处理
	 * @param dbType
	 * @param param
	 * @return
	 */
	public static String toWhereStr(DBTypeEnum dbType, String param) {
		// The result has no surrounding quotes, and a blank value gives "".
		if(StringUtils.isBlank(param)){
			return "";
		}
		param = param.trim();
		switch (dbType) {
		case mysql:
			// Backslashes are doubled before quotes are escaped, otherwise the added backslash
			// would be doubled too: a'b\c becomes a\'b\\c; other types give O'Brien as O''Brien.
			return param.replaceAll("\\\\", "\\\\\\\\").replaceAll("'", "\\\\'");
		default:
			return param.replaceAll("'", "''");
		}
	}


	/**
	 * 获取sql中的变量名，prefix为变量前缀
	 * @param sql
	 * @param prefix
	 * @return
	 */
	public static List<String> getVars(String sql , char prefix){
		char[] chars = sql.toCharArray();
		List<String> varNames = new ArrayList<>();
		String nameChars = "QWERTYUIOPASDFGHJKLZXCVBNMqwertyuiopasdfghjklzxcvbnm_1234567890";
		String name="";
		boolean begin=false;
		// Each prefix starts a name built from letters, digits and _; the first other character
		// ends it. For "id=:id and n=:name" with ':' the result is ["id","name"]. A prefix
		// followed by a space adds "", and prefixes inside string literals are matched the same
		// way.
		for (int i = 0; i < chars.length; i++) {
			if(chars[i]==prefix) {
				begin=true;
			}else if(begin) {
				if(nameChars.contains(chars[i]+"")) {
					name+=chars[i];
				}else {
					varNames.add(name);
					name="";
					begin=false;
				}
			}
		}
		// A name that runs to the end of the text has no terminating character, so it is added
		// here.
		if(!name.trim().isEmpty()) {
			varNames.add(name);
		}
		return varNames;
	}

	/**
	 * 去除sql开头的注释
	 * @param sql
	 * @return
	 */
	public static String trimSqlCmtAtBegin(String sql) {
		sql = trimStart(sql);
		while (startCmt(sql)) {
			int pos = 0;
			int len = sql.length();
			if(startMultiLineCmt(sql)) {
				sql = trimMultiLineCmtAtBegin(sql);
			}else {
				// A "--" or "##" comment runs to the first \r or \n; if none is found, the rest is
				// all comment and "" is returned.
				for (int i = 2; i < len; i++) {
					if(sql.charAt(i)=='\n' || sql.charAt(i)=='\r') {
						pos = i+1;
						break;
					}
				}
				if(pos==0) {
					return "";
				}
				sql = trimStart(sql.substring(pos));
			}
		}
		return sql;
	}

	/**
	 * 去除sql结尾的注释
	 * @param sql
	 * @return
	 */
	public static String trimSqlCmtAtEnd(String sql) {
		// Each pass cuts the text before the last occurrence of the parsed trailing comment, e.g.
		// "select 1 -- x" becomes "select 1 ", until the last token is no longer a comment.
		sql = trimEnd(sql);
		CommentCode code = getLastCmtCode(sql);
		while(code!=null) {
			sql = StringUtils.substringBeforeLast(sql, code.getValue());
			code = getLastCmtCode(sql);
		}

		return sql;
	}

	public static String trimStart(String s) {
		return StringUtils.stripStart(s, null);
	}

	public static String trimEnd(String s) {
		return StringUtils.stripEnd(s, null);
	}

	public static boolean startCmt(String s) {
		s = trimStart(s);
		if(s.startsWith("--") || s.startsWith("##") || startMultiLineCmt(s)) {
			return true;
		}else {
			return false;
		}
	}
	public static boolean startMultiLineCmt(String s) {
		s = trimStart(s);
		if(s.startsWith("/*")) {
			int len = s.length();
			for (int i = 2; i < len; i++) {
				char c = s.charAt(i);
				//	*/
				if(c=='/') {
					if(((i-1)>=2) && s.charAt((i-1))=='*') {
						return true;
					}
				}
			}
		}
		return false;
	}
	public static String trimMultiLineCmtAtBegin(String s) {
		while(startMultiLineCmt(s)) {
			s = trimStart(s);
			int len = s.length();
			for (int i = 2; i < len; i++) {
				//	*/
				if((s.charAt((i-1))=='*') && s.charAt(i)=='/') {
					s = s.substring(i+1);
					s = trimStart(s);
					return s;
				}
			}
		}
		return s;
	}
	public static CommentCode getLastCmtCode(String s) {
		try{
			SqlFmtParser parser = new SqlFmtParser(trimEnd(s));
			List<AbsSqlCode> codes = parser.toCodeList();
			if(codes.size()<=0) {
				return null;
			}
			AbsSqlCode code = codes.get(codes.size()-1);
			if(!(code instanceof CommentCode)) {
				return null;
			}
			return (CommentCode)code;
		}catch(Error | Exception e) {
			return null;
		}
	}

	public static String trim(DBTypeEnum dbtype, String sql) {
		sql = trimEnd(sql);
		// Removes a "/" terminator only when it stands after a line break.
		while(sql.endsWith("\r/") || sql.endsWith("\n/")) {
			sql =  SqlStrUtil.removeEnd(sql, '/').trim();
		}
		// Semicolons and trailing comments can alternate, as in "x; -- c", so both are removed
		// until neither is left.
		while(sql.endsWith(";") || getLastCmtCode(sql)!=null) {
			if(sql.endsWith(";")) {
				sql = removeEnd(sql, ';');
			}else {
				sql = trimSqlCmtAtEnd(sql);
			}
			sql = trimEnd(sql);
		}
		// PL/SQL blocks need their closing semicolon: "begin null; end;\n/" is reduced to "begin
		// null; end" and then gets ";" back.
		if(dbtype==DBTypeEnum.oracle && oraNeedFix(sql)) {
			sql = sql+";";
		}
		return sql;
	}
	public static boolean oraNeedFix(String sql) {
		// Leading comments are removed first so that a comment header does not hide the opening
		// keyword.
		String tmp = trimSqlCmtAtBegin(sql);
		if(TestUtil.startWithAnyTokenIgnoreCase(tmp, "declare","begin")) {
			return true;
		}
		String[] fixtypes = new String[] {
				"type","function","package","procedure","trigger"
		};
		for(String type : fixtypes) {
			if(TestUtil.startWithTokenIgnoreAll(tmp, "create","or","replace",type)) {
				return true;
			}
			if(TestUtil.startWithTokenIgnoreAll(tmp, "create",type)) {
				return true;
			}
		}
		return false;
	}
	
	public static String[] toLines(String text) {
		// Splits on \n only, so CRLF lines keep their \r, e.g. "line2\r"; String.split drops
		// trailing empty lines.
		return text.split("[\n]");
	}
	public static void main(String[] args) throws IOException {
		String aa = "line1\nline2\r\nline3";
		String[] arr = toLines(aa);
		for (int i = 0; i < arr.length; i++) {
			System.out.println(i+"-------"+arr[i]);
		}
	}
}
