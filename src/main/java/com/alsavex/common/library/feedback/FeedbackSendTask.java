/*
 * Pairs one already-serialized feedback string with its sender as a Runnable, so saveFeedback can
 * hand it to a new Thread where run calls pushFeedback.
 */
package com.alsavex.common.library.feedback;

final class FeedbackSendTask implements Runnable {
    private final FeedbackSender sender;
    private final String feedbackInfo;

    private FeedbackSendTask(final FeedbackSender sender, final String feedbackInfo) {
        this.sender = sender;
        this.feedbackInfo = feedbackInfo;
    }

    public static Runnable create(final FeedbackSender sender, final String feedbackInfo) {
        return new FeedbackSendTask(sender, feedbackInfo);
    }

    @Override
    public void run() {
        sender.pushFeedback(feedbackInfo);
    }

}
