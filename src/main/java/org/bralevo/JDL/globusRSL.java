/*
 * Implements the job description operations on Globus RSL text with the Globus RSL parser and
 * RslAttributes. Each method parses the text it is given from scratch, and any ParseException is
 * logged and rethrown as KRuntimeException. add, set and remove store the rewritten text in the
 * cds field as well as returning it, so later single-argument calls work on the edited text. Those
 * single-argument forms read the cds field, so setCDS or an edit must come first, or they pass
 * null on.
 */
package org.bralevo.JDL;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.globus.rsl.ParseException;
import org.globus.rsl.RSLParser;
import org.globus.rsl.RslAttributes;
import org.globus.rsl.RslNode;
import org.bralevo.internals.KLogger;
import org.bralevo.internals.KRuntimeException;

public class globusRSL implements JobDescriptionLanguage {
	/**
	 * The components description string
	 */
	private String cds = null;

	/*
	 * 
	 * Returns a list of components 
	 */
	public List<String> getComponentsDescription(String jds) {

		List<String> listComponents = new ArrayList<String>();
		String rsl = null;

		try {
			RslNode rslNodes = RSLParser.parse(jds);

			List<RslNode> subjobs = new ArrayList<RslNode>();
			// A request with no sub-specifications is kept whole as the only component; otherwise
			// each specification of the multi-request becomes one component.
			List ls = rslNodes.getSpecifications();
			if (null == ls) {
				subjobs.add(rslNodes);
			} else {
				for (int i = 0; i < ls.size(); i++) {
					subjobs.add((RslNode) ls.get(i));
				}
			}
			for (RslNode node : subjobs) {
				// Each component is re-serialised from its parsed node rather than cut from the
				// input text, so spacing and layout may differ from the input.
				rsl = node.toRSL(true).toString();
				listComponents.add(rsl);
			}

		} catch (ParseException e) {
			listComponents = null;
			KLogger.error("Failed to Parse the JDF");
			throw new KRuntimeException(e);
		}

		return listComponents;
	}

	/*
	 * Returns a list of values related to a given key (tag)
	 */
	public List<String> getMulti(String tag, String cds) {
		RslAttributes rst = null;
		List ls = null;
		List<String> lstemp = new ArrayList<String>();

		try {
			rst = new RslAttributes(cds);

			// Any tag containing "environment" is read as a map and flattened into "key=value"
			// strings, so an entry PATH with value /bin becomes "PATH=/bin", in the map's key
			// order.
			if (tag.indexOf("environment")!=-1) {
				Map map = rst.getMap(tag);
				if (map == null)
					return null;
				Iterator iter = map.keySet().iterator();
				ls = new ArrayList();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					ls.add(key + "=" + map.get(key));
				}
			} else
				ls = rst.getMulti(tag);

			// A tag that is not present yields null rather than an empty list.
			if (ls == null)
				return null;

			for (int i = 0; i < ls.size(); i++) {
				lstemp.add((String) ls.get(i));
			}
		} catch (ParseException e) {
			lstemp = null;
			KLogger.error("Failed to parse the JDF");
			throw new KRuntimeException(e);
		}
		return lstemp;

	}

	public String getSingle(String tag, String cds) {
		RslAttributes rst = null;
		String value = null;
		

		try {
			rst = new RslAttributes(cds);
			value = rst.getSingle(tag);

		} catch (ParseException e) {
			KLogger.error("Failed to parse the JDF");
			throw new KRuntimeException(e);
		}
		return value;
	}
	
	public String prepareCDSforSubmission(int compNo,String jds) {
		return null;
	}

	public boolean validateJDF(String jds) {
		boolean retval = true;
		try {
			RSLParser.parse(jds);
		} catch (ParseException e) {
			retval = false;
			KLogger.error("Failed to parse the JDF");
			throw new KRuntimeException(e);
		}
		return retval;
	}

	public String add(String tag, String value, String cds) {
		RslAttributes rst = null;

		try {
			rst = new RslAttributes(cds);
			rst.add(tag, value);
			
			// The field is overwritten, so the single-argument methods see this edit; on a parse
			// failure below it is set to null instead.
			this.cds = rst.toRSL();

		} catch (ParseException e) {
			this.cds = null;
			KLogger.error("Failed to parse the JDF");
			throw new KRuntimeException(e);
		}
		return this.cds;
	}

	public String set(String tag, String value, String cds) {
		RslAttributes rst = null;

		try {
			rst = new RslAttributes(cds);
			rst.set(tag, value);
			
			this.cds = rst.toRSL();
			
		} catch (ParseException e) {
			this.cds = null;
			KLogger.error("Failed to parse the JDF");
			throw new KRuntimeException(e);
		}
		return this.cds;
	}

	public String remove(String tag, String cds) {
		RslAttributes rst = null;

		try {
			rst = new RslAttributes(cds);
			rst.remove(tag);
			
			this.cds = rst.toRSL();

		} catch (ParseException e) {
			this.cds = null;
			KLogger.error("Failed to parse the JDF");
			throw new KRuntimeException(e);
		}
		return this.cds;
	}

	public String add(String tag, String value) {
		
		// The single-argument forms all delegate to the explicit forms, using the stored
		// description.
		return add(tag,value,this.cds);
	}

	public List<String> getMulti(String tag) {
		return getMulti(tag, this.cds);
	}

	public String getSingle(String tag) {
		return getSingle(tag, this.cds);
		
	}

	public String prepareCDSforSubmission(int compNo) {
		return prepareCDSforSubmission(compNo,this.cds);
		
	}

	public String remove(String tag) {
		return this.remove(tag, this.cds);
	}

	public String set(String tag, String value) {
		return this.set(tag, value,this.cds);
	}
	
	public void setCDS(String cds) {
		this.cds=cds;
	}

	public String getCDS() {
		return this.cds;
	}
	
	public boolean validateJDF() {
		return validateJDF(this.cds);
	}

	

}
