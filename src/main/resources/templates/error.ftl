<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<title>401 Unauthorized</title>
</head>
<body>
<h1>401 Unauthorized</h1>
<p>${(resource.content.errorMsg)!""}</p>
</body>
</html>
