<#include "commons.ftl">
<!DOCTYPE html>
<html>
<@head title=resource.id!"root"/>
<body>
<h1>${resource.id!"root"}</h1>
<@parents/>
<@children infos=resource.content!/>
<@formats/>
</body>
</html>
