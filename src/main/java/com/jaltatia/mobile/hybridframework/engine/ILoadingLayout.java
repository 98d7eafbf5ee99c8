package com.jaltatia.mobile.hybridframework.engine;

/**
 * 
 * @ClassName: ILoadingLayout 
 * @Description:
 *	自定义的LoadingLayout需要实现的接口
 *	onPull：回调方法，刷新的进度，由0~1变化
 *	getState：获取状态，方便自定义的LoadingLayout处理
 *	setState：设置状态，方便在自定义的LoadingLayout里做相关操作
 *
 */
public interface ILoadingLayout {
	/**
	 * NONE is the default state; LOADING is deprecated and new layouts should not rely on it.
	 */
	enum State {
		NONE,// 啥事没有显示，默认状态
		RESET,// 回到原始状态
		PULL_TO_REFRESH,// 下拉开始刷新
		RELEASE_TO_REFRESH,// 拖拽到指定位置松开刷新
		REFRESHING,// 正在刷新
		@Deprecated LOADING,// 已经废弃
		NO_MORE_DATA;// 没有更多数据了
	}
	
    /**
     * Callback when the Pull progress changes
     * 
     * @param scale Pull progress, from 0.0 to 1.0f
     */
    public void onPull(float scale);

    /**
     * @return {@link State}, the state of Layout
     */
    public State getState();
    
    /**
     * Sets the Layout state
     * 
     * @param state State
     */
    public void setState(State state);
    
    /**
     * Get the suitable height for the LoadingLayout
     * 
     * @return int.
     */
    public int getContentSize();

}
