/*
 * Draws one full-screen column below the status bar: the app icon, the app name, and then one
 * tappable row per route. Each row shows the route URL and a short check result. A tap passes only
 * that row's URL string to the caller's callback, and the caller decides what entering the main
 * page means.
 */
package com.welrenex.app.ui.welcome

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.welrenex.app.R
import com.welrenex.app.route.HomeUrl
import com.welrenex.app.route.RouteInfo

/**
 * 欢迎页：应用名和每条线路的检测状态；点击线路即以该线路进入主页。
 *
 * [HomeUrl.routes] 是 Compose 状态列表，启动页每测完一条线路就写回，这里的行随之更新。
 */
@Composable
fun WelcomeScreen(onEnterMain: (String) -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Image(
            painter = painterResource(R.mipmap.ic_daydream),
            contentDescription = null,
            modifier = Modifier.size(96.dp)
        )
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineMedium,
            color = MaterialTheme.colorScheme.onBackground
        )
        // Rows follow list order, so index 0 is the top row. Reading the list during composition
        // is what makes later writes to it redraw these rows.
        HomeUrl.routes.forEach { route ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onEnterMain(route.url) }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(R.mipmap.ic_wifi),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp)
                )
                // weight(1f) gives the URL the width left over after the icon and the state text,
                // which pushes the state text to the right edge.
                Text(
                    text = route.url,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 12.dp),
                    color = MaterialTheme.colorScheme.onBackground
                )
                Text(text = routeState(route), color = MaterialTheme.colorScheme.onBackground)
            }
        }
    }
}

/**
 * Maps latency to the label: -2 gives 未检测, -1 gives 检测失败, and any other value prints as
 * milliseconds. For example, 42 becomes "42 ms" and 0 becomes "0 ms".
 */
private fun routeState(route: RouteInfo): String = when (route.latency) {
    -2L -> "未检测"
    -1L -> "检测失败"
    else -> "${route.latency} ms"
}
