/*
 * Serves the IDE's project customize action by opening the project's settings file in its editor:
 * it finds the data object for the project file and calls open on its OpenCookie.
 */
package com.weltelix.projectexplorer;

import com.weltelix.projectexplorer.api.SMEDProject;

import org.netbeans.spi.project.ui.CustomizerProvider;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.Exceptions;

public class ProjectCustomizerProvider implements CustomizerProvider {
    public final SMEDProject project;
    public static final String CUSTOMIZER_FOLDER_PATH =
                "Projects/com-weltelix-projecteditor/Customizer"; // NOI18N
    
    public ProjectCustomizerProvider(SMEDProject project) {
        this.project = project;
    }
    
    @Override
    public void showCustomizer() {
        // A project without a project file makes this a no-op.
        FileObject fo = project.getProjectFile();
        
        if (fo != null) {
            try {
                // Opening needs an OpenCookie from the data object's lookup; the lookup result is
                // not null-checked.
                DataObject dob = DataObject.find(fo);
                
                if (dob != null) {
                    dob.getLookup().lookup(OpenCookie.class).open();
                }
                
            } catch (DataObjectNotFoundException ex) {
                // A file with no data object is reported by printing the stack trace, and the
                // customizer is not opened.
                Exceptions.printStackTrace(ex);
            }
        }
    }
            
}
