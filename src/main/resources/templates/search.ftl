<#include "commons.ftl">
<!DOCTYPE html>
<html>
<@head title="search"/>
<body>
<h1>search</h1>
<@parents/>
<form method="get" action="${resource.url!}.html">
<label>resourceID <input type="text" name="resourceID"></label>
<input type="submit" value="Search">
</form>
<@children infos=resource.content! title="Resources found"/>
<@formats/>
</body>
</html>
