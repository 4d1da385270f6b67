/*
 * Sends community and cloud-gallery requests to one HTTPS endpoint and reports each outcome to a
 * CommunityHttpCallback on the main thread. Each public request method queues a private worker on
 * the executor from ExecutorHolder. That worker builds a JSON body and passes it, with an API
 * name, to callApiServer. callApiServer posts the name followed by the JSON, reads the whole reply
 * into a buffer, and synchronously invokes a ResponseCallback that parses the reply. The parser
 * then calls deliverResult, which posts to the main-thread Handler owned by the singleton. The
 * callback receives a result code (the server's ret, or -1/-2 for local failures), an integer id
 * for calls that return one, and a list of parsed items or null.
 */
package com.pelvevan.vpaicloud.community;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelvevan.vpaicloud.community.callback.CommunityHttpCallback;
import com.pelvevan.vpaicloud.community.request.CloudGalleryReq;
import com.pelvevan.vpaicloud.community.request.CommentCancelReq;
import com.pelvevan.vpaicloud.community.request.CommentListReq;
import com.pelvevan.vpaicloud.community.request.CommentPostReq;
import com.pelvevan.vpaicloud.community.request.FollowReq;
import com.pelvevan.vpaicloud.community.request.LoginReq;
import com.pelvevan.vpaicloud.community.request.PostListReq;
import com.pelvevan.vpaicloud.community.request.PraiseReq;
import com.pelvevan.vpaicloud.community.request.ReportAddReq;
import com.pelvevan.vpaicloud.community.request.StereoProcessReq;
import com.pelvevan.vpaicloud.community.request.UserCenterReq;
import com.pelvevan.vpaicloud.community.request.UserFanListReq;
import com.pelvevan.vpaicloud.community.request.UserFollowListReq;
import com.pelvevan.vpaicloud.community.request.UserIdReq;
import com.pelvevan.vpaicloud.community.request.UserPostListReq;
import com.pelvevan.vpaicloud.community.respond.BannerAd;
import com.pelvevan.vpaicloud.community.respond.CommentRsp;
import com.pelvevan.vpaicloud.community.respond.Forum;
import com.pelvevan.vpaicloud.community.respond.Post;
import com.pelvevan.vpaicloud.community.respond.UserCenterInfo;
import com.privaria.AppConfig;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final with a private constructor, so getClient is the only way to obtain an instance; every
 * request method shares that instance's Handler.
 */
public final class CommunityClient {

    /**
     * Log tag shared by every message in this class; getSimpleName makes it
     * "Vpai_CommunityClient".
     */
    public static final String TAG = "Vpai_" + CommunityClient.class.getSimpleName();
    /**
     * Created lazily by getClient and kept for the life of the process; no shown code ever resets
     * it.
     */
    private static CommunityClient instance;

    /**
     * Bound to the main Looper in the constructor, so every deliverResult callback runs on the
     * main thread no matter which thread finished the network call.
     */
    private Handler handler;

    /**
     * Looper.getMainLooper is used rather than the current thread's looper, so construction works
     * even on a thread that has no Looper.
     */
    private CommunityClient() {
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Exit point used by the request methods: it wraps the callback call in a Runnable and posts
     * it to the main-thread handler, so callers never receive results on the worker thread. The
     * post happens even when callback is null; the null check runs later on the main thread and
     * simply drops the result. ret is the server code or a local error (-1 or -2), id is 0 unless
     * the call returns a server-assigned id, and result is null except for list-returning calls
     * that succeeded.
     */
    private void deliverResult(
            final int ret, final int id, final List result, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onCommunityHttpCallback(ret, id, result);
                }
            }
        };
        handler.post(command);
    }

    /**
     * Fetches banner ads for the user identified by unionid and userid. The result codes follow
     * the pattern the request methods below share: -1 if the request JSON can't be built or the
     * HTTP exchange fails, -2 if the reply can't be decoded or parsed, otherwise the server's ret
     * value. Only ret 0 delivers a list.
     */
    private void bannerList(UserIdReq req, final CommunityHttpCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            // The Java field unionid is sent under the JSON key useruid; server keys differ from
            // the request object's field names here and in several methods below.
            requestJson.put("useruid", req.unionid);
            requestJson.put("userid", req.userid);
            Log.d(TAG, "bannerlist:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // A build failure is reported as -1, the same code used for transport failures, and no
            // request is sent.
            deliverResult(-1, 0, null, callback);
            return;
        }
        // callApiServer runs synchronously on this thread and invokes this callback before
        // returning, so parsing and delivery happen on the same worker thread that made the
        // request.
        callApiServer("bannerlist", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                // Both 200 and 210 count as success; any other HTTP status, and the -1 that
                // callApiServer passes on local failure, go to the else branch. data is null
                // whenever callApiServer failed.
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        // data is callApiServer's whole 1 MiB buffer and only the first
                        // responseSize bytes hold the reply, so decoding must be bounded by that
                        // count.
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "bannerlist:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        // A missing or non-numeric ret becomes -1, so well-formed JSON without a
                        // usable ret is treated as a server error rather than success.
                        int ret = json.optInt("ret", -1);
                        if (ret == 0) {
                            List<BannerAd> result = new ArrayList<>();
                            // getJSONArray throws if list is absent or not an array even when ret
                            // is 0; that lands in the catch below and is delivered as -2. An empty
                            // array gives an empty, non-null list.
                            JSONArray array = json.getJSONArray("list");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject child = array.getJSONObject(i);
                                BannerAd banner = BannerAd.fromJson(child);
                                result.add(banner);
                            }
                            Log.d(TAG, "bannerlist size:" + result.size());
                            // ret is 0 on this path, so success is delivered as ret 0 with id 0
                            // and the parsed list.
                            deliverResult(ret, 0, result, callback);
                        } else {
                            Log.w(TAG, "bannerlist err:" + responseString);
                            deliverResult(ret, 0, null, callback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Covers decoding, JSON syntax and fromJson failures alike; any partly
                        // built list is discarded.
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "bannerlist code:" + code);
                    // Reached for HTTP statuses other than 200 and 210 and for every failure
                    // callApiServer reports as -1; the status is only logged, and the callback
                    // sees -1 either way.
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Lists cloud-gallery entries for the given uuid through listgallery, with the same -1/-2/ret
     * result codes as bannerList; the request body holds only the uuid.
     */
    private void cloudGalleryList(String uuid, final CommunityHttpCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("uuid", uuid);
            Log.d(TAG, "cloudGalleyList:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }
        callApiServer("listgallery", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "cloudGalleyList:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        if (ret == 0) {
                            // Entries are parsed into CloudGalleryReq, the same type
                            // requestCloudGalleryAdd and requestCloudGalleryDelete accept, rather
                            // than into a separate response class.
                            List<CloudGalleryReq> result = new ArrayList<>();
                            JSONArray array = json.getJSONArray("list");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject child = array.getJSONObject(i);
                                CloudGalleryReq galleyItem = CloudGalleryReq.fromJson(child);
                                result.add(galleyItem);
                            }
                            Log.d(TAG, "cloudGalleyList size:" + result.size());
                            deliverResult(ret, 0, result, callback);
                        } else {
                            deliverResult(ret, 0, null, callback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "cloudGalleyList code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Uploads metadata for one or more gallery items in a single addgallery request; the body is
     * {"list":[...]} with one object per element, in list order. An empty list still sends a
     * request with an empty array. The reply is not parsed beyond ret, so the callback gets only a
     * code, with id 0 and a null list.
     */
    private void cloudGalleryAdd(List<CloudGalleryReq> list, final CommunityHttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (CloudGalleryReq gallery : list) {
                JSONObject childObject = new JSONObject();
                // Field names are shortened on the wire: endpoint is sent as ep, bucket as bk and
                // filePath as fp.
                childObject.put("uuid", gallery.uuid);
                childObject.put("url", gallery.url);
                childObject.put("ep", gallery.endpoint);
                childObject.put("bk", gallery.bucket);
                childObject.put("fp", gallery.filePath);
                childObject.put("thumburl", gallery.thumbUrl);
                // Unlike the delete request, the add request also carries type, dimensions, size
                // and duration for each item.
                childObject.put("type", gallery.fileType);
                childObject.put("w", gallery.width);
                childObject.put("h", gallery.height);
                childObject.put("size", gallery.size);
                childObject.put("duration", gallery.duration);
                jsonArray.put(childObject);
            }
            jsonObject.put("list", jsonArray);
            Log.d(TAG, "cloudGalleyAdd:" + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }
        callApiServer("addgallery", jsonObject, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "cloudGalleyAdd responseString: " + responseString);
                        JSONObject json = new JSONObject(responseString);
                        // Any ret, zero or not, is passed straight through; there is no separate
                        // error log for non-zero values.
                        int ret = json.optInt("ret", -1);
                        deliverResult(ret, 0, null, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "cloudGalleyAdd code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Removes gallery items with one delgallery request, naming each by its uuid, url, storage
     * location (ep, bk, fp) and thumbnail URL; the media attributes that cloudGalleryAdd sends are
     * left out.
     */
    private void cloudGalleryDelete(List<CloudGalleryReq> list, final CommunityHttpCallback callback) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for (CloudGalleryReq gallery : list) {
                JSONObject childObject = new JSONObject();
                childObject.put("uuid", gallery.uuid);
                childObject.put("url", gallery.url);
                childObject.put("ep", gallery.endpoint);
                childObject.put("bk", gallery.bucket);
                childObject.put("fp", gallery.filePath);
                childObject.put("thumburl", gallery.thumbUrl);
                jsonArray.put(childObject);
            }
            jsonObject.put("list", jsonArray);
            Log.d(TAG, "cloudGalleyDelete:" + jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }
        callApiServer("delgallery", jsonObject, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "cloudGalleyDelete responseString: " + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        deliverResult(ret, 0, null, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "cloudGalleyDelete code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Deletes a comment through commentdel, naming it by commentid together with its post, forum
     * and the replying user. Success and failure both deliver only the ret code; the two branches
     * differ only in the warning log.
     */
    private void commentCancel(CommentCancelReq req, final CommunityHttpCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("replyuid", req.replyuid);
            requestJson.put("replyid", req.replyid);
            requestJson.put("forumid", req.forumid);
            requestJson.put("postid", req.postid);
            requestJson.put("commentid", req.commentid);
            Log.d(TAG, "commentCancel:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }
        callApiServer("commentdel", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "commentCancel:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        if (ret == 0) {
                            deliverResult(ret, 0, null, callback);
                        } else {
                            Log.w(TAG, "commentCancel err:" + responseString);
                            deliverResult(ret, 0, null, callback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "commentCancel code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Fetches one page of comments for postid; count and history are passed through unchanged, and
     * the parsed CommentRsp entries are delivered on ret 0.
     */
    private void commentList(CommentListReq req, final CommunityHttpCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("postid", req.postid);
            // The request's updatetm field goes out under the key time here, whereas postList and
            // the user list calls send it as updatetm.
            requestJson.put("time", req.updatetm);
            requestJson.put("count", req.count);
            requestJson.put("history", req.history);
            Log.d(TAG, "commentList:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }
        callApiServer("commentlist", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "commentList:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        if (ret == 0) {
                            List<CommentRsp> result = new ArrayList<>();
                            JSONArray array = json.getJSONArray("list");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject child = array.getJSONObject(i);
                                CommentRsp post = CommentRsp.fromJson(child);
                                result.add(post);
                            }
                            deliverResult(ret, 0, result, callback);
                        } else {
                            Log.w(TAG, "commentList err:" + responseString);
                            deliverResult(ret, 0, null, callback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "commentList code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Adds a comment or reply through commentadd, sending the replying user's id, name and image,
     * the target forum and post, the text, and an optional mentioned user. On ret 0 the server's
     * commentid is handed to the callback as the id argument.
     */
    private void commentPost(CommentPostReq req, final CommunityHttpCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("replyuid", req.replyuid);
            requestJson.put("replyid", req.replyid);
            requestJson.put("replyname", req.replyname);
            requestJson.put("replyimg", req.replyimg);
            requestJson.put("forumid", req.forumid);
            requestJson.put("postid", req.postid);
            requestJson.put("content", req.content);
            // atuserid goes out under the key at, paired with atname.
            requestJson.put("at", req.atuserid);
            requestJson.put("atname", req.atname);
            Log.d(TAG, "commentPost:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }
        callApiServer("commentadd", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "commentPost:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        if (ret == 0) {
                            // optInt without a default yields 0 when commentid is missing or not a
                            // number, which the callback cannot tell apart from the 0 sent by
                            // calls that return no id.
                            int commentid = json.optInt("commentid");
                            deliverResult(ret, commentid, null, callback);
                        } else {
                            Log.w(TAG, "commentPost err:" + responseString);
                            deliverResult(ret, 0, null, callback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "commentPost code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Sends a userfollow request from userid about lookeduserid in forumid; type is passed through
     * as given. Only the ret code is delivered.
     */
    private void follow(FollowReq req, final CommunityHttpCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("lookeduserid", req.lookeduserid);
            requestJson.put("userid", req.userid);
            requestJson.put("forumid", req.forumid);
            requestJson.put("useruid", req.unionid);
            requestJson.put("type", req.type);
            Log.d(TAG, "userfollow:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }
        callApiServer("userfollow", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "userfollow:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        if (ret == 0) {
                            deliverResult(ret, 0, null, callback);
                        } else {
                            Log.w(TAG, "userfollow err:" + responseString);
                            deliverResult(ret, 0, null, callback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "userfollow code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Fetches the forum list with the same request body as bannerList; only the endpoint name, the
     * parsed type (Forum) and the log text differ.
     */
    private void forumList(UserIdReq req, final CommunityHttpCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("useruid", req.unionid);
            requestJson.put("userid", req.userid);
            Log.d(TAG, "bannerlist:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }
        callApiServer("forumlist", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "forumlist:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        if (ret == 0) {
                            List<Forum> result = new ArrayList<>();
                            JSONArray array = json.getJSONArray("list");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject child = array.getJSONObject(i);
                                Forum forum = Forum.fromJson(child);
                                result.add(forum);
                            }
                            deliverResult(ret, 0, result, callback);
                        } else {
                            Log.w(TAG, "forumlist err:" + responseString);
                            deliverResult(ret, 0, null, callback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "forumlist code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Sends the user's union id, avatar, nickname and platform to userlogin. On ret 0 the server's
     * userid is delivered as the id argument; the other requests in this class send a userid field
     * alongside useruid.
     */
    private void login(LoginReq req, final CommunityHttpCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("useruid", req.unionid);
            requestJson.put("userimg", req.authorimg);
            requestJson.put("nickname", req.author);
            // Field names differ on the wire: plateId is sent as platform, author as nickname and
            // authorimg as userimg.
            requestJson.put("platform", req.plateId);
            Log.d(TAG, "login_community:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }
        callApiServer("userlogin", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "login_community: responseString:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        if (ret == 0) {
                            // A missing or non-numeric userid becomes 0.
                            int id = json.optInt("userid");
                            deliverResult(ret, id, null, callback);
                        } else {
                            Log.w(TAG, "login_community err:" + responseString);
                            deliverResult(ret, 0, null, callback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "login_community code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Publishes a post through postadd, using Post.toJson() as the whole request body instead of
     * building one field by field, so the wire format follows Post's own serialisation. Only the
     * ret code comes back.
     */
    private void postAdd(Post post, final CommunityHttpCallback callback) {
        JSONObject requestJson = null;
        try {
            // A JSONException thrown by toJson is reported as -1 before any network call.
            requestJson = post.toJson();
            Log.d(TAG, "postadd:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }
        callApiServer("postadd", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "postadd:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        if (ret == 0) {
                            deliverResult(ret, 0, null, callback);
                        } else {
                            Log.w(TAG, "postadd err:" + responseString);
                            deliverResult(ret, 0, null, callback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "postadd code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Deletes a post through postdel using the same full Post.toJson() body as postAdd; only the
     * endpoint name distinguishes the two requests.
     */
    private void postDelete(Post post, final CommunityHttpCallback callback) {
        JSONObject requestJson = null;
        try {
            requestJson = post.toJson();
            Log.d(TAG, "postdel:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }

        callApiServer("postdel", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "postdel:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        // A non-zero ret is logged, then every ret, zero or not, goes through the
                        // same deliverResult call.
                        if (ret != 0) {
                            Log.w(TAG, "postdel err:" + responseString);
                        }
                        deliverResult(ret, 0, null, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "postdel code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Fetches one page of posts for a forum. forumid, updatetm, count, history and best are passed
     * through, and unionid/userid name the requester; the reply's list array is turned into Post
     * objects with Post.fromJson.
     */
    private void postList(PostListReq req, final CommunityHttpCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("forumid", req.forumid);
            requestJson.put("updatetm", req.updatetm);
            requestJson.put("count", req.count);
            requestJson.put("history", req.history);
            requestJson.put("best", req.best);
            requestJson.put("useruid", req.unionid);
            requestJson.put("userid", req.userid);
            Log.d(TAG, "postlist:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }
        callApiServer("postlist", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "postlist:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        if (ret == 0) {
                            List<Post> result = new ArrayList<>();
                            JSONArray array = json.getJSONArray("list");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject child = array.getJSONObject(i);
                                Post post = Post.fromJson(child);
                                result.add(post);
                            }
                            Log.d(TAG, "postlist size:" + result.size());
                            deliverResult(ret, 0, result, callback);
                        } else {
                            Log.w(TAG, "postlist err:" + responseString);
                            deliverResult(ret, 0, null, callback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "postlist code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Likes a post by calling postlike with type fixed at 1; praiseCancel calls the same endpoint
     * with the same fields and type 0.
     */
    private void praise(PraiseReq req, final CommunityHttpCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("useruid", req.unionid);
            requestJson.put("userid", req.userid);
            requestJson.put("forumid", req.forumid);
            requestJson.put("postid", req.postid);
            requestJson.put("type", 1);
            Log.d(TAG, "praise:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }
        callApiServer("postlike", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "praise:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        if (ret == 0) {
                            deliverResult(ret, 0, null, callback);
                        } else {
                            Log.w(TAG, "praise err:" + responseString);
                            deliverResult(ret, 0, null, callback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "praise code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    private void praiseCancel(PraiseReq req, final CommunityHttpCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("useruid", req.unionid);
            requestJson.put("userid", req.userid);
            requestJson.put("forumid", req.forumid);
            requestJson.put("postid", req.postid);
            // 0 here versus 1 in praise is the only difference between the two request bodies.
            requestJson.put("type", 0);
            Log.d(TAG, "praiseCancel:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }

        callApiServer("postlike", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "praiseCancel:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        if (ret == 0) {
                            deliverResult(ret, 0, null, callback);
                        } else {
                            Log.w(TAG, "praiseCancel err:" + responseString);
                            deliverResult(ret, 0, null, callback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "praiseCancel code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Files a report through reportadd. The body names the post and, through commentid and
     * reporteduserid, the comment and user concerned, with content and type passed as given. The
     * ret code is delivered as is, without an error log.
     */
    private void reportAdd(ReportAddReq req, final CommunityHttpCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("userid", req.userid);
            requestJson.put("useruid", req.unionid);
            requestJson.put("forumid", req.forumid);
            requestJson.put("postid", req.postid);
            requestJson.put("reporteduserid", req.reporteduserid);
            requestJson.put("commentid", req.commentid);
            requestJson.put("content", req.content);
            requestJson.put("type", req.type);
            Log.d(TAG, "reportadd:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }
        callApiServer("reportadd", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "reportadd:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        deliverResult(ret, 0, null, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "reportadd code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Sends a stereoprocess request naming a uuid, a video URL and a thumbnail URL; only the ret
     * code is delivered, with no list or id.
     */
    private void startStereoProcess(StereoProcessReq req, final CommunityHttpCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("uuid", req.uuid);
            requestJson.put("videourl", req.videoUrl);
            requestJson.put("thumburl", req.thumbUrl);
            Log.d(TAG, "startStereoProcess:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }
        callApiServer("stereoprocess", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "cloudGalleyList:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        deliverResult(ret, 0, null, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "cloudGalleyList code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }


    /**
     * Loads the usercenter reply for lookeduserid as requested by userid. The top-level reply
     * object itself, not an array inside it, is parsed by UserCenterInfo.fromJson, and on ret 0
     * the result is wrapped in a one-element list to fit the callback's List parameter.
     */
    private void userCenterInfo(UserCenterReq req, final CommunityHttpCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("lookeduserid", req.lookeduserid);
            requestJson.put("userid", req.userid);
            requestJson.put("forumid", req.forumid);
            requestJson.put("useruid", req.unionid);
            Log.d(TAG, "userCenterInfo:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }
        callApiServer("usercenter", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "userCenterInfo:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        if (ret == 0) {
                            UserCenterInfo info = UserCenterInfo.fromJson(json);
                            List<UserCenterInfo> result = new ArrayList<>();
                            result.add(info);
                            deliverResult(ret, 0, result, callback);
                        } else {
                            Log.w(TAG, "userCenterInfo err:" + responseString);
                            deliverResult(ret, 0, null, callback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "userCenterInfo code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Pages through the posts of lookeduserid, with history, updatetm and count passed through.
     * Items are parsed with Post.fromJson like postList, but this request has no best flag.
     */
    private void userCenterPostList(UserPostListReq req, final CommunityHttpCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("lookeduserid", req.lookeduserid);
            requestJson.put("userid", req.userid);
            requestJson.put("forumid", req.forumid);
            requestJson.put("useruid", req.unionid);
            requestJson.put("history", req.history);
            requestJson.put("updatetm", req.updatetm);
            requestJson.put("count", req.count);
            Log.d(TAG, "userCenterPostList:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }
        callApiServer("userpostlist", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "userCenterPostList:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        if (ret == 0) {
                            List<Post> result = new ArrayList<>();
                            JSONArray array = json.getJSONArray("list");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject child = array.getJSONObject(i);
                                Post post = Post.fromJson(child);
                                result.add(post);
                            }
                            deliverResult(ret, 0, result, callback);
                        } else {
                            Log.w(TAG, "userCenterPostList err:" + responseString);
                            deliverResult(ret, 0, null, callback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "userCenterPostList code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Pages through the userfanlist endpoint for lookeduserid. Unlike the post and comment lists,
     * the reply's array sits under userlist, and each entry is parsed as a UserCenterInfo.
     */
    private void userFanList(UserFanListReq req, final CommunityHttpCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("lookeduserid", req.lookeduserid);
            requestJson.put("userid", req.userid);
            requestJson.put("forumid", req.forumid);
            requestJson.put("useruid", req.unionid);
            requestJson.put("history", req.history);
            requestJson.put("updatetm", req.updatetm);
            requestJson.put("count", req.count);
            Log.d(TAG, "userFanList:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }
        callApiServer("userfanlist", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "userFanList:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        if (ret == 0) {
                            List<UserCenterInfo> result = new ArrayList<>();
                            JSONArray array = json.getJSONArray("userlist");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                UserCenterInfo post = UserCenterInfo.fromJson(jsonObject);
                                result.add(post);
                            }
                            deliverResult(ret, 0, result, callback);
                        } else {
                            Log.w(TAG, "userFanList err:" + responseString);
                            deliverResult(ret, 0, null, callback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "userFanList code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Same request body and parsing as userFanList, sent to userfollowlist; only the endpoint and
     * log text differ.
     */
    private void userFollowList(UserFollowListReq req, final CommunityHttpCallback callback) {
        JSONObject requestJson = new JSONObject();
        try {
            requestJson.put("lookeduserid", req.lookeduserid);
            requestJson.put("userid", req.userid);
            requestJson.put("forumid", req.forumid);
            requestJson.put("useruid", req.unionid);
            requestJson.put("history", req.history);
            requestJson.put("updatetm", req.updatetm);
            requestJson.put("count", req.count);
            Log.d(TAG, "userFollowList:" + requestJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            deliverResult(-1, 0, null, callback);
            return;
        }
        callApiServer("userfollowlist", requestJson, new ResponseCallback() {
            @Override
            public void onResponse(int code, byte[] data, int responseSize) {
                if ((code == 200 || code == 210) && data != null) {
                    try {
                        String responseString = new String(data, 0, responseSize, "UTF-8");
                        Log.d(TAG, "userFollowList:" + responseString);
                        JSONObject json = new JSONObject(responseString);
                        int ret = json.optInt("ret", -1);
                        if (ret == 0) {
                            List<UserCenterInfo> result = new ArrayList<>();
                            JSONArray array = json.getJSONArray("userlist");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject jsonObject = array.getJSONObject(i);
                                UserCenterInfo post = UserCenterInfo.fromJson(jsonObject);
                                result.add(post);
                            }
                            deliverResult(ret, 0, result, callback);
                        } else {
                            Log.w(TAG, "userFollowList err:" + responseString);
                            deliverResult(ret, 0, null, callback);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        deliverResult(-2, 0, null, callback);
                    }
                } else {
                    Log.w(TAG, "userFollowList code:" + code);
                    deliverResult(-1, 0, null, callback);
                }
            }
        });
    }

    /**
     * Performs one blocking HTTPS POST to the single community URL and reports the outcome to
     * callback on the calling thread before returning. code is the HTTP status on success; on any
     * local failure it is -1, data is null and responseSize is 0.
     */
    private void callApiServer(String function, JSONObject json, ResponseCallback callback) {
        HttpsURLConnection connection = null;
        try {
            // The request body is the API name directly followed by the JSON payload.
            String requestString = function + json.toString();
            Log.d(TAG, "callAPIServer request: " + requestString);

            SslHelper.installDefaultSsl(null);
            // All API functions share this one URL and the endpoint name travels only inside the
            // body. The cast below throws ClassCastException for a non-https URL, which the catch
            // turns into -1.
            URL url = new URL(AppConfig.communityUrl);
            Log.d(TAG, "callAPIServer url: " + url.toString());
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoOutput(true);
            // Connecting and each read wait at most 10 seconds; a timeout throws and ends in the
            // catch with -1.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Length is counted in UTF-8 bytes, not characters: a body whose JSON holds one é is
            // one byte longer than its String length.
            byte[] bytes = requestString.getBytes("UTF-8");
            // Fixed-length mode streams the body with an exact Content-Length instead of buffering
            // it, so the write below must supply exactly bytes.length bytes.
            connection.setFixedLengthStreamingMode(bytes.length);

            OutputStream streamOut = connection.getOutputStream();
            streamOut.write(bytes);
            streamOut.flush();
            // getContentLength completes the request and reads the response headers; it returns -1
            // when the server sends no Content-Length, as with a chunked reply.
            int contentLength = connection.getContentLength();
            // Replies of unknown length, empty replies and replies of 1 MiB (1048576 bytes) or
            // more are rejected with -1; this also guarantees that the fixed buffer below can hold
            // the whole body.
            if (contentLength <= 0 || contentLength >= 1048576) {
                callback.onResponse(-1, null, 0);
                Log.e(TAG, "ContentLength:" + contentLength + " err");
                return;
            }
            // A fresh 1 MiB buffer is allocated for every request and handed to the callback as
            // is, so the receiver must use responseSize rather than the array length.
            byte[] buffer = new byte[1048576];
            // For error statuses (400 and above) getInputStream throws an IOException, so such
            // replies end in the catch as -1 rather than reaching the callback with their status
            // code.
            InputStream eis = connection.getInputStream();
            int totalRead = 0;
            int readSize;
            // One read may return fewer bytes than requested, so the loop keeps reading until
            // contentLength bytes arrive. Example: with contentLength 300, reads of 200 and then
            // 100 bytes give a totalRead of 300 and the loop ends. The length argument 1048576 -
            // totalRead keeps every read inside the buffer.
            while (totalRead < contentLength) {
                readSize = eis.read(buffer, totalRead, 1048576 - totalRead);
                // read returns -1 at end of stream; stopping here leaves totalRead short, which
                // the check below reports.
                if (readSize <= 0) {
                    break;
                }
                totalRead += readSize;
            }
            // A body shorter than its declared length is treated as a transport failure rather
            // than passed on truncated.
            if (totalRead != contentLength) {
                callback.onResponse(-1, null, 0);
                Log.w(TAG, "Unmatch ContentLength:" + contentLength + ",read:" + totalRead);
                return;
            }
            Log.d(TAG, "Read ContentLength:" + contentLength);
            // The status is read after the body, from the response already received; a 210 or
            // other non-error status reaches the callback unchanged.
            callback.onResponse(connection.getResponseCode(), buffer, totalRead);
        } catch (Exception e) {
            // Exceptions from every step above, including URL parsing, connecting, writing and
            // reading, end here as code -1.
            Log.w(TAG, "callAPIServer err:", e);
            callback.onResponse(-1, null, 0);
        } finally {
            // disconnect runs on every path, including the early returns above.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns the process-wide instance, creating it on first use. The unlocked first check skips
     * locking on later calls; the second check inside the lock stops two threads that both saw
     * null from each creating an instance.
     */
    public static CommunityClient getClient() {
        if (instance == null) {
            synchronized (CommunityClient.class) {
                if (instance == null) {
                    instance = new CommunityClient();
                }
            }
        }
        return instance;
    }

    /**
     * Public entry point: captures the arguments and runs bannerList on the executor from
     * ExecutorHolder, then returns at once; the result arrives later through callback on the main
     * thread. Each request method below follows the same pattern for its private counterpart.
     */
    public void requestBannerList(final UserIdReq req, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                bannerList(req, callback);
            }
        };
        // callApiServer blocks on network I/O, which Android does not allow on the main thread, so
        // the work is handed to the executor rather than run inline on the caller's thread.
        ExecutorHolder.getExecutor().execute(command);
    }

    /**
     * Same hand-off pattern; here the only argument is the gallery uuid rather than a request
     * object.
     */
    public void requestCloudGalleryList(final String uuid, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                cloudGalleryList(uuid, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    /**
     * The list is read later on the worker, not copied here, so changes the caller makes after
     * this call returns can alter what is sent.
     */
    public void requestCloudGalleryAdd(final List<CloudGalleryReq> list, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                cloudGalleryAdd(list, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    public void requestCloudGalleryDelete(final List<CloudGalleryReq> list, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                cloudGalleryDelete(list, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    public void requestCommentCancel(final CommentCancelReq req, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                commentCancel(req, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    public void requestCommentList(final CommentListReq req, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                commentList(req, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    /**
     * On success the callback's id argument is the new comment's commentid.
     */
    public void requestCommentPost(final CommentPostReq req, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                commentPost(req, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    public void requestFollow(final FollowReq req, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                follow(req, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    public void requestForumList(final UserIdReq req, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                forumList(req, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    /**
     * On success the callback's id argument is the server's userid for this account.
     */
    public void requestLogin(final LoginReq req, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                login(req, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    /**
     * The Post is serialised later on the worker by toJson, so its state at that moment is what
     * gets sent.
     */
    public void requestPostAdd(final Post post, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                postAdd(post, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    public void requestPostDel(final Post post, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                postDelete(post, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    public void requestPostList(final PostListReq req, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                postList(req, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    public void requestPraise(final PraiseReq req, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                praise(req, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    /**
     * Queues praiseCancel, which sends the same postlike request as requestPraise but with type 0.
     */
    public void requestPraiseCancel(final PraiseReq req, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                praiseCancel(req, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    public void requestReportAdd(final ReportAddReq req, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                reportAdd(req, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    public void requestStartStereoProcess(final StereoProcessReq req, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                startStereoProcess(req, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }


    /**
     * Success delivers a list holding exactly one UserCenterInfo.
     */
    public void requestUserCenterInfo(final UserCenterReq req, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                userCenterInfo(req, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    public void requestUserCenterPostList(final UserPostListReq req, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                userCenterPostList(req, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    /**
     * Success delivers UserCenterInfo entries parsed from the reply's userlist array.
     */
    public void requestUserFanList(final UserFanListReq req, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                userFanList(req, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    public void requestUserFollowList(final UserFollowListReq req, final CommunityHttpCallback callback) {
        Runnable command = new Runnable() {
            @Override
            public void run() {
                userFollowList(req, callback);
            }
        };
        ExecutorHolder.getExecutor().execute(command);
    }

    /**
     * Hand-off between callApiServer and the parsing code in each request method. code is the HTTP
     * status or -1, data is the read buffer (null on failure), and responseSize is how many of its
     * leading bytes form the reply.
     */
    interface ResponseCallback {
        void onResponse(int code, byte[] data, int responseSize);
    }

}
