/*
 * Turns an email, a star count and a comment into one string and stores it as a DynamoDB item.
 * saveFeedback serializes a FeedbackInfo to JSON with the shared JsonMapper, falling back to a
 * hand-built text line if that fails. It then starts a new thread running FeedbackSendTask, which
 * calls back into pushFeedback. On that thread writeFeedbackItem builds Cognito credentials,
 * creates a client and puts a single item. Any exception there is logged and dropped, so the
 * caller never learns whether the write succeeded.
 */
package com.alsavex.common.library.feedback;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.PutItemRequest;
import com.amazonaws.services.dynamodbv2.model.PutItemResult;
import com.alsavex.common.library.CommonApplicationDelegate;
import com.alsavex.common.library.JsonMapper;
import com.alsavex.common.library.Logger;
import com.alsavex.common.library.ServerConfig;
import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * Helper utility that pushes feedback to the end point.
 */
public class FeedbackSender {
    private static final String TAG = FeedbackSender.class.getSimpleName();

    /**
     * Save the feedback and notify the end point.
     */
    public void saveFeedback(final String email, final int numStars, final String comment) {
        Logger.logVerbose(TAG, "saveFeedback. email: " + email + ", numStars " + numStars + ", comment: " + comment);

        final FeedbackInfo feedbackInfo = new FeedbackInfo(email, numStars, comment);
        String feedbackInfoStr;
        try {
            feedbackInfoStr = JsonMapper.getMapper().writeValueAsString(feedbackInfo);
        } catch (JsonProcessingException e) {
            Logger.logError(TAG, "Error while serializing message: " + feedbackInfo + ". Error: " + e.getMessage());
            // Keeps the feedback even when JSON mapping fails, e.g. "email: x, numStars: 4,
            // comment: ok"; the stored info is then plain text rather than JSON.
            feedbackInfoStr = "email: " + email + ", " + "numStars: " + numStars + ", " + "comment: " + comment;
        }
        Logger.logVerbose(TAG, "feedbackInfoStr: " + feedbackInfoStr);

        // The network write runs on its own thread so saveFeedback returns at once; nothing joins
        // or tracks this thread.
        final Thread thread = new Thread(FeedbackSendTask.create(this, feedbackInfoStr));
        thread.start();
    }

    /**
     * Package-private entry used by FeedbackSendTask; it runs on the worker thread started by
     * saveFeedback.
     */
    final void pushFeedback(final String feedbackInfo) {
        writeFeedbackItem(feedbackInfo);
    }

    private void writeFeedbackItem(final String feedbackInfo) {
        try {
            final CognitoCachingCredentialsProvider cognitoCachingProvider = new CognitoCachingCredentialsProvider(
                    CommonApplicationDelegate.getContext(), // get the context for the application
                    ServerConfig.getInstance().getIdentityPoolId(), // Identity Pool ID
                    Regions.US_EAST_1 // Region for the identity pool
            );

            // Create a client that you will use to send requests to the DynamoDB service.
            final AmazonDynamoDBClient client = new AmazonDynamoDBClient(cognitoCachingProvider);

            final String table = ServerConfig.getInstance().getFeedbackTableName();
            // The identity id and the current epoch milliseconds are stored beside the feedback,
            // so two items from one identity differ only in their timestamp.
            final String cognito = cognitoCachingProvider.getIdentityId();
            final String timestamp = Long.toString(System.currentTimeMillis());

            Logger.logVerbose(TAG, "cognitoId: " + cognito + ", timestamp: " + timestamp);

            // All three attributes are strings; the timestamp is the decimal text of epoch
            // milliseconds, e.g. 1700000000000 is written as "1700000000000", not as a DynamoDB
            // number.
            final PutItemResult putItemResult = client.putItem(new PutItemRequest()
                    .withTableName(table)
                    .addItemEntry("cognito_id", new AttributeValue(cognito))
                    .addItemEntry("timestamp", new AttributeValue(timestamp))
                    .addItemEntry("info", new AttributeValue(feedbackInfo))

            );

            Logger.logVerbose(TAG, "result: " + putItemResult);
        } catch (Exception ex) {
            // Credential, network and service errors all end here; the feedback is kept only in
            // this log entry and is not retried.
            Logger.logErrorWithThrowable(TAG, "Error while saving feedback", ex);
        }
    }

}
