// Stand-in for the Branch deep-link SDK (a link service that can't be had here): the callback
// that receives a created link.
package io.branch.referral;

public class Branch {
    public interface BranchLinkCreateListener {
        void onLinkCreate(String url, BranchError error);
    }
}
