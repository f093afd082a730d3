/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): what Panels.open did. */
package Vystorm.vystorm_core.panel;

/** NONE: nothing opened; PANEL: the panel is shown; FALLBACK: the spec's fallback ran instead. */
public enum PanelOpenResult { NONE, PANEL, FALLBACK }
