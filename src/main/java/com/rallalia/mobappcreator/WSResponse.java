/*
 * Holds the parsed config and the list of sections the app can show. setSections drops every
 * section whose type is not in VALID_MODULES. It records a LoginVC section separately and sets the
 * flag that hasLoginModule reports.
 */
package com.rallalia.mobappcreator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;

public class WSResponse {

    JSONConfig config;
    ArrayList<JSONSections> sections;
    private static final String LOGIN_MODULE = "LoginVC";

    public static final String[] VALID_MODULES = {
                        "TableViewController",
                        "TwitterVC",
                        "PhotoViewController",
                        "WebViewController",
                        "AboutUsViewController",
                        "RadioVC",
                        "AlbumViewController",
                        "CopyrightVC",
                        "ClickTo",
                        "MercadolibreVC",
                        "MercadolibreItemsVC",
                        "ShareVC"};
    private boolean loginModuleActive;
    private JSONSections lvSection;

    public JSONConfig getConfig() {
        return config;
    }

    public void setConfig(JSONConfig config) {
        this.config = config;
    }

    public JSONSections getLoginVCSection() {
        return lvSection;
    }

    public void setLoginVCSection(JSONSections lvs) {
        this.lvSection = lvs;
    }

    public ArrayList<JSONSections> getSections() {
        return sections;
    }

    /**
     * The passed list is filtered in place through its iterator and then kept as is. LoginVC is
     * not in VALID_MODULES, so a login section is removed from the list yet is still stored as
     * lvSection and sets loginModuleActive.
     */
    public void setSections(ArrayList<JSONSections> sections) {
        this.loginModuleActive = false;
        ListIterator<JSONSections> l = sections.listIterator();
        while(l.hasNext()) {
            JSONSections n = l.next();
            if (!Arrays.asList(VALID_MODULES).contains(n.getType())){
                l.remove();
            }
            if (n.getType().equals(LOGIN_MODULE)){
                this.loginModuleActive = true;
                this.setLoginVCSection(n);
            }
        }
        this.sections = sections;
    }
    
    /**
     * The flag is false until setSections has run, and it is reset on each call.
     */
    public boolean hasLoginModule(){
        if (this.loginModuleActive) {
            return true;
        }
        return false;
    }

}
