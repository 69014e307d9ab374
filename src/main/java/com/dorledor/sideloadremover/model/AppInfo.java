/*
 * Mutable holder for one installed app's label, icon, package name and whitelist flag. The service
 * that scans installed packages fills it through setters, and it is matched by label against rows
 * read back from the database.
 */
package com.dorledor.sideloadremover.model;

import android.graphics.drawable.Drawable;

import java.io.Serializable;

public class AppInfo implements Serializable {


     String label;
     Drawable icon;
     String packageName;
     /**
      * Boxed Boolean, so a saved row can carry null here as well as true or false.
      */
     Boolean whiteListed;
     public String getLabel() {
          return label;
     }

     public void setLabel(String label) {
          this.label = label;
     }

     public Boolean getWhiteListed() {
          return whiteListed;
     }

     public void setWhiteListed(Boolean whiteListed) {
          this.whiteListed = whiteListed;
     }

     public Drawable getIcon() {
          return icon;
     }

     public void setIcon(Drawable icon) {
          this.icon = icon;
     }

     public String getPackageName() {
          return packageName;
     }

     public void setPackageName(String packageName) {
          this.packageName = packageName;
     }

}
