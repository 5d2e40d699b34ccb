package com.hs.alerts.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Filename filter with three match modes (0 prefix contains mask, 1 extension equals mask, 2 name
 * starts with mask); when an age window is set, modes 0 and 1 also accept files older than the
 * window.
 */
public class IntraFilter implements FilenameFilter 
{
	private int	 		nCode;
	private String		szMask;		// File name mask
	private long		baseTime = 0;

	/**
	 * @param nCodeP  0-prefix contains mask  1-extends  2-name starts with mask
	 * @param szMaskP File name mask
	 */
	public IntraFilter(int nCodeP, String szMaskP)
	{
		this(nCodeP, szMaskP, 0);
	}

	/**
	 * @param nCodeP 0-prefix contains mask  1-extends  2-name starts with mask
	 * @param szMaskP File name mask
	 * @param nSecond  (1 day = 86400 second)
	 */
	public IntraFilter(int nCodeP, String szMaskP, int nSecond)
	{
		nCode	= nCodeP;
		szMask	= szMaskP;
		// Zero or negative seconds turns the age check off; 10 seconds gives now minus 10000 ms.
		// The product is int, so values above 2147483 seconds wrap.
		if (nSecond <= 0){
			baseTime = 0;
		}else
			baseTime = System.currentTimeMillis() - nSecond * 1000;
	}

	/**
	 * Modes 0 and 1 fall through to the age check when the mask does not match; mode 2 returns its
	 * own result, and other codes rely only on the age check.
	 */
	public boolean accept(File filP, String filenameP)
	{
		// 화일명이 비어있으면
		if (filenameP == null) {
			return false;
		}
		
		// // para 0이면 prefix 를 mask로 선택하여
		if (nCode == 0)                             

		{
			// Prefix is text before the first dot, so "a.b.not" tests "a"; the contains test is
			// case-sensitive.
			int		nPnt	= filenameP.indexOf('.');
			String	szPf	= null;

			//	문자열[0] 부터 시작해서 지정한 '.' 위치이전 까지 Prefix로 검색
			if (nPnt != -1) 							
			{
				szPf = filenameP.substring(0, nPnt);
				if (szPf == null) {
					;
				} 
				else if (szPf.indexOf(szMask) != -1) {
					return true;
				}
			}
			else {
				szPf = filenameP;
			//	Mask 가 Pefix에있는지를검색
				if (szPf.indexOf(szMask) != -1)                  
				{                    
					return true;                  
				}
			}                
		}  
		else if (nCode == 1)            
		{ 
			// Last dot is used, so "x.tar.NOT" yields "NOT", which matches "not" ignoring case; a
			// trailing dot yields an empty extension.
			int 	nPnt = filenameP.lastIndexOf('.');
			String 	szExt = null;
		
			//  문자열 지정한 '.' 위치로 부터 끝까지 extender 로 간주
			if (nPnt != -1)                     
			{                    
				szExt = filenameP.substring(nPnt + 1);
				if (szExt != null) {
					if (szExt.equalsIgnoreCase(szMask)) 
					{
						return true;
					}
				}
			}                  
		}  
		else if (nCode == 2)
		{
			// 화일명이 mask 보다 짧으면 일치하지 않음
			if (filenameP.length() < szMask.length()) {
				return false;
			}
			// The length guard above keeps substring in range; mask "deli" accepts "DELI_01".
			String szPrefixMask = filenameP.substring(0, szMask.length());
			return szMask.equalsIgnoreCase(szPrefixMask);
		}

		if (baseTime > 0) 
		{
			// lastModified returns 0 for a missing file, so such a name counts as older than the
			// window.
			if(new File(filP, filenameP).lastModified() < baseTime) return true;
		}
	
		return false; 
	}
}
