/* Replacement of the vystorm_core framework plugin (written from the plugin's calls): a ranking's label and description. */
package Vystorm.vystorm_core._advancedMethods.placeholderHandler;

/** Label and description refs of a ranking. */
public record RankingInfo(String labelRef, String descriptionRef) {
    public static RankingInfo of(String labelRef, String descriptionRef) {
        return new RankingInfo(labelRef, descriptionRef);
    }
}
