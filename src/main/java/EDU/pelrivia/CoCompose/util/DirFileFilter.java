package EDU.pelrivia.CoCompose.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
A file filter usable both by file choosers and by File.listFiles().
*/
public
class DirFileFilter extends FileFilter implements java.io.FileFilter
{
   /** A directory filter. The parameter indicates which extension must
       applicable, e.g. use ".xml" for ".xml" files only. Dirs are
       accepted by default, files only if ending that way, and is
       case-sensitive! */
   public DirFileFilter(String endsWith) { endsWith_ = endsWith; }

   public boolean getAcceptDirs() { return(acceptDirs_); }
   public void setAcceptDirs(boolean acceptDirs) { acceptDirs_ = acceptDirs; }
   public boolean getAcceptFiles() { return(acceptFiles_); }
   public void setAcceptFiles(boolean acceptFiles) { acceptFiles_ = acceptFiles; }
   public String getEndsWith() { return(endsWith_); }
   public void setEndsWith(String endsWith) { endsWith_ = endsWith; }

   /**
    * One method serves both filter types, because both declare accept(File).
    */
   public boolean accept(File f)
   {
      // The match is case-sensitive and runs on the whole absolute path. An empty endsWith matches
      // every file.
      return(     (getAcceptDirs() && f.isDirectory())
              ||  (getAcceptFiles() &&
                     f.getAbsolutePath().endsWith(getEndsWith())) );
   }

   public String getDescription()
   {
      // Drops the first character, e.g. ".xml" gives "XML files (*.xml)". An empty endsWith throws
      // StringIndexOutOfBoundsException.
      String type = getEndsWith().substring(1).toUpperCase();
      return(type + " files (*" + getEndsWith() + ")");
   }

   private boolean acceptDirs_ = true;
   private boolean acceptFiles_ = true;
   private String endsWith_ = "";
}
