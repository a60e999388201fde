/*
 * Declares the operations a job description language module offers: checking a job description,
 * splitting it into per-component descriptions, and reading or editing tagged values of one
 * component description. Each operation has a form that takes the text and a form that uses the
 * description held by the module, stored through setCDS.
 */
package org.bralevo.JDL;

import java.util.List;

public interface JobDescriptionLanguage {
	
	//methods to validate jdf files
	boolean validateJDF(String jds); 
	boolean validateJDF(); //validates text associated with class
	
	//methods to process JDF
	List<String> getComponentsDescription(String jds);
	String prepareCDSforSubmission(int compNo,String jds);
	String prepareCDSforSubmission(int compNo);
	
	List<String> getMulti(String tag,String cds);
	List<String> getMulti(String tag) throws Exception;
	String getSingle(String tag,String cds);
	String getSingle(String tag);
	String set(String tag, String value,String cds);
	String set(String tag, String value);
	String add(String tag, String value,String cds);
	String add(String tag, String value);
	String remove(String tag,String cds);
	String remove(String tag);
	
	void setCDS(String cds);
	String getCDS();
	
}
