package EDU.pelrivia.CoCompose.gui;

import EDU.auburn.VGJ.algorithm.GraphUpdate;

/** 
 * A GraphUpdate that can be enabled or disabled.
 * 
 * @see EDU.auburn.VGJ.algorithm.GraphUpdate
 */
public interface ModelUpdate extends GraphUpdate {
    /**
     * Enables or disables this update.
     */
    void setEnabled(boolean yesno);
}
