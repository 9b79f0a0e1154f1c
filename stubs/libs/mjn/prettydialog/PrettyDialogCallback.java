package libs.mjn.prettydialog;

/**
 * Stand-in for the PrettyDialog library's click callback (no registry serves it).
 */
public interface PrettyDialogCallback {
    void onClick();
}
