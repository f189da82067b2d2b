/*
 * Holds named groups of securities plus a list of outfields. Lookups by security id walk the
 * groups in order and stop at the first group holding a match. Lookups of outfields by name or
 * display name ignore case. Groups and their items can be deep-copied, and groups, items and
 * properties are all created lazily on first add.
 */
package com.torlelor.android.tablet.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SecurityWEIGroups {

    List<SecurityWEIGroup> groups;
    List<SecurityOutfield> outfields;
    
    public List<SecurityOutfield> getOutfields() {
    	return outfields;
    }
    public List<SecurityWEIGroup> getGroups() {
        return groups;
    }
    
    public void setGroups(List<SecurityWEIGroup> groups) {
        this.groups = groups;
    }
    
    /**
     * Returns the first match in group order, or null if no group has it. groups must be non-null
     * here, since a for-each over a null list throws.
     */
    public SecurityWEIItem weiSecurityWithId(String id) {
        SecurityWEIItem ret = null;
        for (SecurityWEIGroup grp: groups) {
            ret = grp.weiSecurityWithId(id);
            if (ret != null) break; 
        }
        return ret;
    }

    /**
     * Compares ignoring case, so "PRICE" finds an outfield named "price". The first match wins. A
     * null name returns null without touching outfields, but otherwise outfields must be non-null.
     */
    public SecurityOutfield getOutfieldWithName(String name) {
    	SecurityOutfield o = null;
    	if (name != null) {
	    	for (SecurityOutfield ofield: outfields) {
	    		if (name.equalsIgnoreCase(ofield.getName())) {
	    			o = ofield;
	    			break;
	    		}
	    	}
    	}
    	return o;
    }

    /**
     * Works like the name lookup, but compares against each outfield's display name.
     */
    public SecurityOutfield getOutfieldWithDisplayName(String displayName) {
    	SecurityOutfield o = null;
    	if (displayName != null) {
	    	for (SecurityOutfield ofield: outfields) {
	    		if (displayName.equalsIgnoreCase(ofield.getDisplayName())) {
	    			o = ofield;
	    			break;
	    		}
	    	}
    	}
    	return o; 
    }
    
    /**
     * Creates the list on first add. Null and duplicate groups are appended as given.
     */
    public void addGroup(SecurityWEIGroup group) {
        if (groups == null) groups = new ArrayList<SecurityWEIGroup>();
        groups.add(group);
    }
    
    /**
     * Groups items under a name and short name, with optional member, up and down counts.
     */
    public static class SecurityWEIGroup {
        
        String name;
        String shortname;
        List<SecurityWEIItem> securities;
        /**
         * Boxed counts stay null until set.
         */
        Integer totalMembers;
        Integer totalUp;
        Integer totalDown;
        
        public SecurityWEIGroup() {}

        /**
         * Copies both names and builds a new list holding a copy of each item, so editing the
         * copy's list or its items leaves the source as it was. The totals are not copied and stay
         * null, and a null source list stays null.
         */
        public SecurityWEIGroup(SecurityWEIGroup grp) {
            shortname = grp.shortname;
            name = grp.name;
            if (grp.securities != null) {
                securities = new ArrayList<SecurityWEIItem>();
                for (SecurityWEIItem security : grp.securities) {
                    securities.add(new SecurityWEIItem(security));
                }
            }
        }

        public String getShortName() {
            return shortname;
        }

        public String getName() {
            return name;
        }

        public List<SecurityWEIItem> getSecurities() {
            return securities;
        }
        
        /**
         * Compares each item's id with the given one, ignoring case, and returns the first match
         * or null. A null id matches nothing. Every item id must be non-null, and securities must
         * be non-null.
         */
        public SecurityWEIItem weiSecurityWithId(String id) {
            SecurityWEIItem ret = null;
            for (SecurityWEIItem item: securities) {
                if (item.getId().equalsIgnoreCase(id)) {
                    ret = item;
                    break;
                }
            }
            return ret;
        }

        /**
         * Returns the same field as getShortName.
         */
        public String getShortname() {
            return shortname;
        }

        public void setShortname(String shortname) {
            this.shortname = shortname;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setSecurities(List<SecurityWEIItem> securities) {
            this.securities = securities;
        }

        public Integer getTotalMembers() {
            return totalMembers;
        }

        public void setTotalMembers(Integer totalMembers) {
            this.totalMembers = totalMembers;
        }

        public Integer getTotalUp() {
            return totalUp;
        }

        public void setTotalUp(Integer totalUp) {
            this.totalUp = totalUp;
        }

        public Integer getTotalDown() {
            return totalDown;
        }

        public void setTotalDown(Integer totalDown) {
            this.totalDown = totalDown;
        }

        public void addSecurity(SecurityWEIItem security) {
            if (securities == null) securities = new ArrayList<SecurityWEIItem>();
            securities.add(security);
        }
        
    }
    
    /**
     * One security, identified by id, with a short name, a country and optional key-value
     * properties.
     */
    public static class SecurityWEIItem {
        
        String id;
        String shortName;
        String country;
        Properties properties;
        
        protected SecurityWEIItem() {}
        
        public SecurityWEIItem(String id, String shortName, String country) {
            this.id = id;
            this.shortName = shortName;
            this.country = country;
        }
        
        /**
         * Copies id, short name and country only, so properties stay null in the copy.
         */
        protected SecurityWEIItem(SecurityWEIItem sec) {
            id = sec.id;
            shortName = sec.shortName;
            country = sec.country;
        }
        
        public String getId() {
            return id;
        }

        public String getShortName() {
            return shortName;
        }

        public String getCountry() {
            return country;
        }
        
        /**
         * Creates the Properties on first use. A repeated key overwrites the earlier value, and
         * Properties throws on a null key or value.
         */
        public void addProperty(String key, String val) {
            if (properties == null) properties = new Properties();
            properties.setProperty(key, val);
        }
        
        public Properties getProperties() {
            return properties;
        }

        public void setProperties(Properties properties) {
            this.properties = properties;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setShortName(String shortName) {
            this.shortName = shortName;
        }

        public void setCountry(String country) {
            this.country = country;
        }
        
    }
    
}
