/*
 * Runs user and recipient host lookups over Spring JDBC, taking each SQL statement by key from the
 * injected sqlProps. setSqlProps has to be called first, because most methods call getSQL before
 * their try block, so a missing properties object throws to the caller. List lookups append one
 * placeholder per value through getQueryInRole and bind the values in the same order. A failure
 * inside the query step is logged and becomes a null return, not an empty list, so callers must
 * check for null.
 */
package com.hs.alerts.dao;

import com.hs.alerts.info.User;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.support.JdbcDaoSupport;
import org.springframework.jdbc.support.lob.LobHandler;

public class GWServiceDAO extends JdbcDaoSupport  {

	static Logger log = Logger.getLogger(GWServiceDAO.class);
	
	private LobHandler lobHandler;
	
	public void setLobHandler(LobHandler lobHandler)
	{
		this.lobHandler = lobHandler;
	}
	
	public LobHandler getLobHandler()
	{
		return this.lobHandler;
	}
	

	/**
	 * Maps statement keys such as "recipientHosts" to SQL text; getSQL returns null for a key that
	 * is absent.
	 */
	protected Properties sqlProps;
 
	/**
	 * Set SQL properties
	 *
	 * @param <code>Properties</code> sqlProps
	 * @return	void
	 */
	public void setSqlProps(Properties sqlProps) 
	{
		this.sqlProps = sqlProps;
	}

	/**
	 * Retrieve SQL according to SQL key
	 *
	 * @param <code>String</code> key
	 * @return	String	sql
	 */
	final protected String getSQL(String key) 
	{
		return sqlProps.getProperty(key);
	}
	
	/**
	 * The stored "userCacheInfoHosts" statement must end where a parenthesised placeholder list
	 * fits, such as after IN; three ids append " ( ?,?,? )" and bind the ids in list order. A null
	 * list throws inside the try and yields null.
	 */
	public List<String> getUserIdHosts(List<String> ids) {	
    
        String sql = getSQL("userCacheInfoHosts");
        
        try {
        	sql = sql + getQueryInRole(ids.size());
            return getJdbcTemplate().queryForList(sql, ids.toArray(), String.class);
            
        } catch (Exception e) {        	
    		log.error("getUserIdHosts : " + e.getMessage());    		
        }
        return null;
    }
	
	public List<String> getAllUserIdHosts() {	
    
        String sql = getSQL("allUserCacheInfoHost");
        
        try {            
            return getJdbcTemplate().queryForList(sql,  String.class);          
        } catch (Exception e) {
        	log.error("getAllUserIdHosts : " + e.getMessage());    		
        }
        return null;
    }
	
	/**
	 * Same placeholder expansion as getUserIdHosts, bound to the email addresses in list order.
	 */
	public List<String> getEmailHosts(List<String> emails) {
    
        String sql = getSQL("emailCacheInfoHosts");

        try {
        	sql = sql + getQueryInRole(emails.size());
            return getJdbcTemplate().queryForList(sql, emails.toArray(), String.class);

        } catch (Exception e) {
        	
        	log.error("getEmailHosts : " + e.getMessage());        	
        }
        return null;
    }
	
	/**
	 * 메시지 아이디로 수신자 hosts 조회
	 * @param msgId
	 * @return
	 */
	public List<User> getRecipientHosts(String msgId)  {
				
		// Binds the single message id; UserRowMappers turns each row into a User holding id, name,
		// key and client address.
		String sql = getSQL("recipientHosts");		
		
        try {
        	return getJdbcTemplate().query(sql, new Object[] { msgId },	new UserRowMappers());
            
        } catch (Exception e) { 
        	log.error("getRecipientHosts(msgId) : " + e.getMessage());        	
        }
        
        return null;
    }
	
	/**
	 * Each email is bound to its own placeholder; an empty array appends nothing, so the stored
	 * statement runs as is with no parameters.
	 */
	public List<User> getRecipientHosts(String[] emailList)  {
		
		String sql = getSQL("recipientHostsByEmail");		
		
		
        try {
        	sql = sql + getQueryInRole(emailList.length);
        	return getJdbcTemplate().query(sql, emailList, new UserRowMappers());
            
        } catch (Exception e) { 
        	log.error("getRecipientHosts(emailList) : " + e.getMessage());  
        }
        
        return null;
    }
	/**
	 * Binds from and email in that order and maps the matching row into a User with id, email, and
	 * native and English name, department and position; any failure leaves user null.
	 */
	@SneakyThrows
	public User getSenderInfo(String from, final String email) {
	    User user = null;
	    RowMapper rowmap = new RowMapper() {
		    public Object mapRow(ResultSet rs, int index) throws SQLException {
				User user = new User();
				user.setId(rs.getString("user_id"));
				user.setName(rs.getString("name"));
				user.setNameEng(rs.getString("name_eng"));
				user.setDeptName(rs.getString("deptname"));
				user.setDeptNameEng(rs.getString("deptname_eng"));
				user.setPosName(rs.getString("posname"));
				user.setPosNameEng(rs.getString("pos_name_eng"));
				user.setEmail(rs.getString("email"));
				return user;
		    }
	    };
	    try{	    	
	    	String sql = getSQL("sql.user.select.senderinfo.exact.email");
	    	// queryForObject throws when no row or more than one row matches. That is logged
	    	// below, and the caller gets null.
	    	user = (User)getJdbcTemplate().queryForObject(sql, new Object[]{from, email}, rowmap);
	    } catch(Exception e){
	    	log.error("getSenderInfo : " + e.getMessage());
	    }
	    return user;
	}
	
	
	/**
	 * Builds the placeholder list for an IN clause: size 3 gives " ( ?,?,? )" once the trailing
	 * comma is cut, and size 0 returns "" so nothing is appended.
	 */
	private String getQueryInRole(int size) {
		
		if (size == 0) return "";
		
		String inRole = " ( ";
		
		for(int i=0; i<size; i++) {
			inRole += "?,";
		}
		
		inRole = inRole.substring(0, inRole.length()-1);
		inRole += " )";
		
		return inRole;
	}
	
	/**
	 * The client_name column feeds setClientIP, which EmlExecutor later resolves as the UDP
	 * destination.
	 */
	class UserRowMappers implements RowMapper {
	    public Object mapRow(ResultSet rs, int index) throws SQLException { 
	    	
	    	User user = new User();
	    	
			user.setId(rs.getString("user_id"));
			user.setName(rs.getString("name"));
			user.setKey(rs.getString("user_key"));
			user.setClientIP(rs.getString("client_name"));
	    	
	        return user;
	    }
	}
}
