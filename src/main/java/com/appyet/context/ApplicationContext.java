package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.appyet.manager.AccountManager;
import com.appyet.manager.ForumState;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.OverlayController;
import com.appyet.manager.PageTracker;
import com.appyet.manager.SessionHelper;
import com.appyet.manager.Settings;
import com.appyet.manager.ThemeManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;

import app.core.data.forum.ForumItem;
import app.core.service.ForumRepository;

/** The application: creates and holds the managers that the screens share. */
public class ApplicationContext extends Application
{
	public Settings settings;
	public ThemeManager themeManager;
	public ModuleManager moduleManager;
	public AccountManager accountManager;
	public SessionHelper sessionHelper;
	public ForumRepository forumManager;
	public OverlayController overlayController;
	public ForumState forumState;
	public PageTracker pageTracker;

	@Override
	public void onCreate()
	{
		super.onCreate();
		settings =new Settings(this);
		themeManager =new ThemeManager(this);
		moduleManager =new ModuleManager(this);
		accountManager =new AccountManager(this);
		sessionHelper =new SessionHelper(this);
		forumManager =new ForumRepository(this);
		overlayController =new OverlayController();
		forumState =new ForumState();
		pageTracker =new PageTracker();

		// Without native code, so images decode on any device and under a JVM host.
		ImagePipelineConfig.Builder config =ImagePipelineConfig.newBuilder(this)
				.setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
				.setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER);
		config.experiment().setNativeCodeDisabled(true);
		Fresco.initialize(this, config.build(), null, false);
	}

	/** The screens start activities through the application, which needs a task of its own for them. */
	@Override
	public void startActivity(Intent intent)
	{
		super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/** Opens a web address in the browser. */
	public void openUrl(String url)
	{
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** Opens the web page of the topic in forumState. */
	public void openSelectedTopic(long moduleId)
	{
		ForumItem item =forumState.selectedItem;
		openUrl(ForumRepository.getShareUrl(forumManager.getForumModule(moduleId), item.forumId, item.title, item.id, item.announcement));
	}
}
