// Stand-in for the Orange trust badge library's terms section (imported as badge.TermsSection),
// which can't be had: a titled block of the terms screen, both texts given as string resources.
package badge;

import com.orange.essentials.otb.model.type.ConsentType;

public class TermsSection {
    public final ConsentType type;
    public final int titleId;
    public final int contentId;

    public TermsSection(ConsentType type, int titleId, int contentId) {
        this.type = type;
        this.titleId = titleId;
        this.contentId = contentId;
    }
}
