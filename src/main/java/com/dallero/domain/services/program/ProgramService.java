/*
 * Keeps a local copy of a program fetched from a web service and reads it back for the app's
 * screens. updateProgram downloads the program and saves any missing media files into the
 * external-storage media directory. It then points logos, page images, menu entries, videos and
 * ads at those local files, and clears and refills each repository in turn. getPage, getProgram
 * and getAdviceSection read the stored data, while search filters the list that getAdviceSection
 * last built. Every repository is built on DataAccess.Database with DorsalorApplication.LockDB.
 */
package com.dallero.domain.services.program;

import android.content.Context;
import android.os.Environment;

import com.dorsalor.suncoach.R;
import com.dallero.DorsalorApplication;
import com.dallero.data.entity.program.AdData;
import com.dallero.data.entity.program.ButtonData;
import com.dallero.data.entity.program.MediaData;
import com.dallero.data.entity.program.MenuItemData;
import com.dallero.data.entity.program.PageData;
import com.dallero.data.entity.program.ProgramData;
import com.dallero.data.entity.program.VideoData;
import com.dallero.data.net.program.ProgramWebServiceClient;
import com.dallero.data.repository.AdRepository;
import com.dallero.data.repository.ButtonRepository;
import com.dallero.data.repository.DataAccess;
import com.dallero.data.repository.MediaRepository;
import com.dallero.data.repository.MenuItemRepository;
import com.dallero.data.repository.PageRepository;
import com.dallero.data.repository.ProgramRepository;
import com.dallero.data.repository.VideoRepository;
import com.dallero.domain.entity.AdviceInfo;
import com.dallero.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProgramService {
    private ProgramRepository m_ProgramRepository;
    private ProgramWebServiceClient m_ProgramWebServiceClient;
    private MediaRepository m_MediaRepository;
    private PageRepository m_PageRepository;
    private ButtonRepository m_ButtonRepository;
    private MenuItemRepository m_MenuItemRepository;
    private VideoRepository m_VideoRepository;
    private AdRepository m_AdRepository;
    /**
     * Read once at construction and sent with every program request that updateProgram makes.
     */
    private String m_CountryCode;
    /**
     * Media directory path that isInMediaDirectory checks each downloaded file name against; the
     * same path is handed to the media repository.
     */
    private String m_DirectoryMedia;
    /**
     * Filled by getAdviceSection and read by search. getAdviceSection returns this same list, so a
     * caller's reference is cleared and refilled by the next call.
     */
    private ArrayList<AdviceInfo> m_Advices = new ArrayList<>();

    public static String AD_LOCATION_TOP = "Top";
    public static String AD_LOCATION_BOTTOM = "Bottom";
    public static String AD_CLOSE_BUTTON_POSITION_TOP_LEFT = "Top Left";
    public static String AD_CLOSE_BUTTON_POSITION_TOP_RIGHT = "Top Right";
    public static String AD_CLOSE_BUTTON_POSITION_BOTTOM_LEFT = "Bottom Left";
    public static String AD_CLOSE_BUTTON_POSITION_BOTTOM_RIGHT = "Bottom Right";
    public static String AD_CLOSE_BUTTON_POSITION_NONE = "None";

    public ProgramService(Context p_Context){
        m_ProgramRepository = new ProgramRepository(DataAccess.Database, p_Context, DorsalorApplication.LockDB);
        m_ProgramWebServiceClient = new ProgramWebServiceClient(p_Context);
        m_ProgramRepository = new ProgramRepository(DataAccess.Database, p_Context, DorsalorApplication.LockDB);
        String directoryMedia = Environment.getExternalStorageDirectory() + "/" + p_Context.getString(R.string.dorsalor_directory_media);
        m_DirectoryMedia = directoryMedia;
        m_CountryCode = Utils.getCountryCode();
        m_MediaRepository = new MediaRepository(DataAccess.Database, p_Context, DorsalorApplication.LockDB, directoryMedia);
        m_PageRepository = new PageRepository(DataAccess.Database, p_Context, DorsalorApplication.LockDB);
        m_ButtonRepository = new ButtonRepository(DataAccess.Database, p_Context, DorsalorApplication.LockDB);
        m_MenuItemRepository = new MenuItemRepository(DataAccess.Database, p_Context, DorsalorApplication.LockDB);
        m_VideoRepository = new VideoRepository(DataAccess.Database, p_Context, DorsalorApplication.LockDB);
        m_AdRepository = new AdRepository(DataAccess.Database, p_Context, DorsalorApplication.LockDB);
    }

    /**
     * Rebuilds the advice list with all advice pages first, tagged type 0, then all advice videos,
     * tagged type 1; with two pages and one video the list reads page, page, video.
     */
    public ArrayList<AdviceInfo> getAdviceSection(){
        m_Advices.clear();
        ArrayList<PageData> pages = m_PageRepository.getPagesForAdvice();
        ArrayList<VideoData> videos = m_VideoRepository.getVideosForAdvice();
        for (PageData pageData : pages){
            AdviceInfo ai = new AdviceInfo();
            ai.AdviceInfoType = 0;
            ai.PageData = pageData;
            m_Advices.add(ai);
        }
        for (VideoData videoData : videos){
            AdviceInfo ai = new AdviceInfo();
            ai.AdviceInfoType = 1;
            ai.VideoData = videoData;
            m_Advices.add(ai);
        }
        return m_Advices;
    }

    /**
     * Returns null when no page has this id. Otherwise it attaches the page's buttons, and for
     * each TYPE_VIDEO button it swaps ContentId for the URL of the first media file stored under
     * that id; with no such media the id is left as is.
     */
    public PageData getPage(String p_PageId){
        PageData pageData = m_PageRepository.getPage(p_PageId);
        if (pageData != null){
            pageData.Buttons = m_ButtonRepository.getButtonsForPage(p_PageId);
            for (ButtonData buttonData : pageData.Buttons){
                if (buttonData.ButtonType.equals("TYPE_VIDEO")){
                    ArrayList<MediaData> mediaDatas = m_MediaRepository.getMediaFilesForContentId(buttonData.ContentId);
                    for (MediaData mediaData : mediaDatas){
                        buttonData.ContentId = mediaData.MediaUrl;
                        break;
                    }
                }
            }
        }
        return pageData;
    }

    public ProgramData getProgram(){
        return m_ProgramRepository.getProgram();
    }

    /**
     * Searches only what the last getAdviceSection call loaded, so it is empty before that call.
     * Title, text and query are compared lowercased. A blank or
     * whitespace-only query returns a copy of every entry.
     */
    public ArrayList<AdviceInfo> search(String p_Search){
        ArrayList<AdviceInfo> searchedAdvices = new ArrayList<>();
        // The query is lowercased but not trimmed, so the query " uv" only matches text with a
        // space before uv; trimming is used just to detect a blank query.
        p_Search = p_Search.toLowerCase();
        if (!p_Search.trim().equals("")){
            for (AdviceInfo adviceInfo : m_Advices){
                // Type 0 entries match on page title or body text; every other type is treated as
                // a video and matches on title only.
                if (adviceInfo.AdviceInfoType == 0){
                    if (adviceInfo.PageData.Title.toLowerCase().contains(p_Search) || adviceInfo.PageData.TextContent.toLowerCase().contains(p_Search)){
                        searchedAdvices.add(adviceInfo);
                    }
                }
                else {
                    if (adviceInfo.VideoData.Title.toLowerCase().contains(p_Search)){
                        searchedAdvices.add(adviceInfo);
                    }
                }
            }
        }
        else {
            for (AdviceInfo adviceInfo : m_Advices){
                searchedAdvices.add(adviceInfo);
            }
        }
        return searchedAdvices;
    }

    /**
     * The program id argument is used only when nothing is stored yet; later requests send the
     * stored ProgramId and its LastModified value instead.
     */
    public void updateProgram(String p_ServerUrl, String p_AccessKey, String p_ProgramId, String p_HeaderColor, String p_FontUrl) throws Exception{
        ProgramData program = m_ProgramRepository.getProgram();

        if (program == null) {
            // With no stored program, a fixed date string is sent as the last-modified value in
            // place of a stored one.
            program = m_ProgramWebServiceClient.getProgram(p_ServerUrl, p_AccessKey, p_ProgramId, m_CountryCode, "2015-01-01 12:00:00");
        }
        else {
            try{
                program = m_ProgramWebServiceClient.getProgram(p_ServerUrl, p_AccessKey, program.ProgramId, m_CountryCode, program.LastModified);
            }
            catch (Exception ex){
                // If the refresh fails, program keeps the stored copy, so the status check below
                // runs on that copy's StatusCode.
                Utils.log("Failed to download new program, we just use the old one");
            }
        }

        // Status 2 applies the new program, 3 only logs, and any other value leaves storage as it
        // is.
        if (program.StatusCode == 2) {
            for (MediaData mediaData : program.Media){
                // Every media file is checked and fetched before the program, page, button, menu,
                // video or ad tables are cleared, so a throw here leaves those tables as they
                // were. The check rejects names that leave the media directory or enter a
                // subfolder: ContainerId 7 with name a/b.png gives 7_a/b.png, whose parent is the
                // folder 7_a, not the media directory.
                if (!isInMediaDirectory(mediaData.ContainerId + "_" + mediaData.MediaName)){
                    throw new Exception("Invalid media name " + mediaData.MediaName);
                }
                if (!m_MediaRepository.fileExists(mediaData)){
                    // Files already on disk are kept. A missing file is downloaded, and its
                    // MediaUrl is replaced with the saved local path before the record is stored;
                    // a null or empty download aborts the update.
                    byte[] bytes = m_ProgramWebServiceClient.getMediaFile(mediaData.MediaUrl);
                    if (bytes != null && bytes.length > 0){
                        Utils.log("GOT BYTES " + bytes.length);

                        mediaData.MediaUrl = m_MediaRepository.saveFile(mediaData.ContainerId + "_" + mediaData.MediaName, bytes);
                        m_MediaRepository.addMediaFile(mediaData);
                    }
                    else {
                        throw new Exception("Failed to download " + mediaData.MediaUrl);
                    }
                }
                else {
                    Utils.log("File exists " + mediaData.MediaName);
                }
            }

            // Each logo field arrives holding a media content id and is replaced by the local path
            // of the first matching media record; get(0) needs at least one such record.
            if (program.LogInScreenLogo != null){
                ArrayList<MediaData> logoWatchMedia = m_MediaRepository.getMediaFilesForContentId(program.LogInScreenLogo);
                program.LogInScreenLogo = logoWatchMedia.get(0).MediaUrl;
            }
            if (program.LogoWatch != null){
                ArrayList<MediaData> logoWatchMedia = m_MediaRepository.getMediaFilesForContentId(program.LogoWatch);
                program.LogoWatch = logoWatchMedia.get(0).MediaUrl;
            }
            if (program.LogoPoweredBy != null){
                ArrayList<MediaData> logoWatchMedia = m_MediaRepository.getMediaFilesForContentId(program.LogoPoweredBy);
                program.LogoPoweredBy = logoWatchMedia.get(0).MediaUrl;
            }

            // After the program is replaced, stored media records absent from the new program are
            // deleted; a record survives only if name, container type, modified value and
            // container id all match one program media entry.
            m_ProgramRepository.deletePrograms();
            m_ProgramRepository.addProgram(program);
            ArrayList<MediaData> allMedia = m_MediaRepository.getMediaFiles();
            for (MediaData mediaData : allMedia){
                boolean foundMedia = false;
                for (MediaData mediaDataProgram : program.Media){
                    if (mediaData.MediaName.equals(mediaDataProgram.MediaName) && mediaData.ContainerType.equals(mediaDataProgram.ContainerType) && mediaData.Modified.equals(mediaDataProgram.Modified) && mediaData.ContainerId.equals(mediaDataProgram.ContainerId)){
                        foundMedia = true;
                        break;
                    }
                }
                if (!foundMedia){
                    m_MediaRepository.deleteMediaFile(mediaData);
                }
            }

            // Pages are cleared and re-added with their HTML rewritten to use local media files
            // and the given font and header color.
            m_PageRepository.deletePages();

            for (PageData pageData : program.Pages){
                ArrayList<MediaData> allMediaData = m_MediaRepository.getMediaFilesForContentId(pageData.PageId);
                for (MediaData mediaData : allMediaData){
                    // Points each img src ending in this media name to the local file. The name
                    // and URL are quoted as literals in the regex and its replacement.
                    pageData.TextContent = Pattern.compile("img src=\"\\S{1,}" + Pattern.quote(mediaData.MediaName) + "\"").matcher(pageData.TextContent).replaceAll(Matcher.quoteReplacement("img src=\"file://" + mediaData.MediaUrl + "\""));
                }
                // Every exact <style /> placeholder becomes a style block that loads p_FontUrl as
                // appFont for the body and sets the .headerColor color; pages without the
                // placeholder are stored unchanged.
                pageData.TextContent = pageData.TextContent.replace("<style />", "<style>@font-face { font-family: 'appFont'; src: url('" + p_FontUrl + "');} body { font-family: 'appFont'; } .headerColor { color: " + p_HeaderColor + "; } </style>");
                m_PageRepository.addPage(pageData);
            }

            // Buttons are stored as received; video buttons are resolved to media URLs later, in
            // getPage.
            m_ButtonRepository.deleteButtons();
            for (ButtonData buttonData : program.Buttons){
                m_ButtonRepository.addButton(buttonData);
            }

            m_MenuItemRepository.deleteMenuItems();
            // Each menu item's logo becomes the first media file stored under its MenuId, and for
            // VIDEO items MenuContentId becomes that content's first media URL; without matching
            // media the received values stay.
            for (MenuItemData menuItem : program.Menu){
                ArrayList<MediaData> allMediaData = m_MediaRepository.getMediaFilesForContentId(menuItem.MenuId);
                for (MediaData mediaData : allMediaData){
                    menuItem.MenuLogo = mediaData.MediaUrl;
                    break;
                }
                if (menuItem.MenuType.equals("VIDEO")){
                    ArrayList<MediaData> allMediaDataLink = m_MediaRepository.getMediaFilesForContentId(menuItem.MenuContentId);
                    for (MediaData mediaData : allMediaDataLink){
                        menuItem.MenuContentId = mediaData.MediaUrl;
                        break;
                    }
                }
                m_MenuItemRepository.addMenuItem(menuItem);
            }

            m_VideoRepository.deleteVideos();
            // Each video takes the first media file stored under its VideoId as VideoURL, keeping
            // the received value when none exists.
            for (VideoData video : program.Videos){
                ArrayList<MediaData> allMediaData = m_MediaRepository.getMediaFilesForContentId(video.VideoId);
                for (MediaData mediaData : allMediaData){
                    video.VideoURL = mediaData.MediaUrl;
                    break;
                }
                m_VideoRepository.addVideo(video);
            }

            m_AdRepository.deleteAds();
            // Same first-media rule as videos, keyed by AdId and written to AdImageURL.
            for (AdData ad : program.Ads){
                ArrayList<MediaData> allMediaData = m_MediaRepository.getMediaFilesForContentId(ad.AdId);
                for (MediaData mediaData : allMediaData){
                    ad.AdImageURL = mediaData.MediaUrl;
                    break;
                }
                m_AdRepository.addAd(ad);
            }
        }
        else if (program.StatusCode == 3){
            Utils.log("Program not modified");
        }
    }

    /**
     * Canonical paths resolve . and .. segments and symbolic links, so this returns true only when
     * the file sits directly inside the media directory. A path that cannot be resolved raises
     * IOException, which updateProgram passes on.
     */
    private boolean isInMediaDirectory(String p_FileName) throws IOException {
        File directory = new File(m_DirectoryMedia).getCanonicalFile();
        File file = new File(directory, p_FileName).getCanonicalFile();
        return directory.equals(file.getParentFile());
    }
}
