/*
 * Plain data holder for a user's identity, organisation, contact and notification settings, with a
 * getter and setter pair for each field and no other logic.
 */
package com.hs.alerts.info;

public class User {
	
	/**
	 * Fields have package access, so other classes in com.hs.alerts.info can read and write them
	 * without going through the accessors. Strings stay null until they are set.
	 */
	String id;
	String name;
	String nameEng;
	String deptId;
	String deptName;
	String deptNameEng;
	String posId;
	String posName;
	String posNameEng;
	String rankId;
	String rankName;
	String email;
	String passwd;
	String empCode;
	String key;
	String clientIP;
	String locale;
	/**
	 * Both flags default to false, so a new User has notification use off and is not marked absent
	 * until the setters say otherwise.
	 */
	boolean useNotify;	
	boolean absent;
	/**
	 * The day counts default to 0 until they are set, and the setters store any int as given.
	 */
	int waste_days;
	int save_days;
	
	public void setId(String id){
		this.id = id;
	}
	
	public String getId(){
		return this.id;
	}

	public void setName(String name){
		this.name = name;
	}
	
	public String getName(){
		
		return this.name;
	}
	
	public void setDeptId(String deptId){
		this.deptId = deptId;
	}
	
	public String getDeptId(){
		return this.deptId;
	}
	
	public void setDeptName(String deptName){
		this.deptName = deptName;
	}
	
	public String getDeptName(){
		return this.deptName;
	}
	
	public void setPosId(String posId){
		this.posId = posId;
	}
	
	public String getPosId(){
		return this.posId;
	}
	
	public void setPosName(String posName){
		this.posName = posName;
	}
	
	public String getPosName(){
		return this.posName;
	}
	
	public void setRankId(String rankId){
		this.rankId = rankId;
	}
	
	public String getRankId(){
		return this.rankId;
	}
	
	public void setRankName(String rankName){
		this.rankName = rankName;
	}
	
	public String getRankName(){
		return this.rankName;
	}
	
	public void setEmail(String email){
		this.email = email;
	}
	
	public String getEmail(){
		return this.email;
	}

	public boolean isAbsent() {
		return absent;
	}

	public void setAbsent(boolean absent) {
		this.absent = absent;
	}

    /**
     * The password is stored exactly as passed, and getPasswd returns that same reference.
     */
    public void setPasswd(String pwd){
        this.passwd = pwd;
    }
    
    public String getPasswd(){
        return this.passwd;
    }
	
    /**
     * Under JavaBeans naming these accessors form a property called waste_Days, not the field name
     * waste_days; the save_days accessors follow the same pattern.
     */
    public void setWaste_Days(int days){
        this.waste_days = days;
    }
    
    public int getWaste_Days(){
        return this.waste_days;
    }
    
    public void setSave_Days(int days){
        this.save_days = days;
    }
    
    public int getSave_Days(){
        return this.save_days;
    }

	public String getDeptNameEng() {
		return deptNameEng;
	}

	public void setDeptNameEng(String deptNameEng) {
		this.deptNameEng = deptNameEng;
	}

	public String getNameEng() {
		return nameEng;
	}

	public void setNameEng(String nameEng) {
		this.nameEng = nameEng;
	}

	public String getPosNameEng() {
		return posNameEng;
	}

	public void setPosNameEng(String posNameEng) {
		this.posNameEng = posNameEng;
	}

	public String getEmpCode() {
		return empCode;
	}

	public void setEmpCode(String empCode) {
		this.empCode = empCode;
	}

	public String getClientIP() {
		return clientIP;
	}

	public void setClientIP(String clientIP) {
		this.clientIP = clientIP;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

    public boolean isUseNotify() {
        return useNotify;
    }

    public void setUseNotify(boolean useNotify) {
        this.useNotify = useNotify;
    }

	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}
		
}
